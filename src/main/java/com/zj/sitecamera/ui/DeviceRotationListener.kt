/*
 * Sorts the sensor's orientation degrees into four Surface rotations and updates the activity only
 * when that value changes.
 */
package com.zj.sitecamera.ui

import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.Surface

class DeviceRotationListener(
    private val activity: CameraActivity
) : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // Each range is 90 degrees wide and centred on a multiple of 90. For example, 100 gives
        // ROTATION_270, and both 320 and 30 give ROTATION_0.
        val newRot = when (orientation) {
            in 45..134 -> Surface.ROTATION_270   // 反向横屏（右旋）
            in 135..224 -> Surface.ROTATION_180  // 正插倒置
            in 225..314 -> Surface.ROTATION_90   // 正向横屏（左旋）
            else -> Surface.ROTATION_0           // 竖屏
        }
        // Comparing first means applyRotation runs only on a real change, not on every sensor
        // update.
        if (newRot != activity.deviceRotation) {
            activity.deviceRotation = newRot
            activity.applyRotation()
        }
    }
}
