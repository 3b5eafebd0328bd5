package com.zj.sitecamera.ui

import android.view.OrientationEventListener
import android.view.Surface

class CameraActivityOrientationListener(
    private val activity: CameraActivity
) : android.view.OrientationEventListener(activity, 3) {
    // 3 = SensorManager.SENSOR_DELAY_NORMAL
    override fun onOrientationChanged(orientation: Int) {
        // Skips readings with no known orientation, keeping the last rotation.
        if (orientation == UNKNOWN_LANDSCAPE) return
        // The ranges are 90° bands around each angle, e.g. 90 gives ROTATION_270 and 350 gives
        // ROTATION_0.
        val newRot = when (orientation) {
            in 45..134 -> Surface.ROTATION_270   // 反向横屏（右旋）
            in 135..224 -> Surface.ROTATION_180  // 正插倒置
            in 225..314 -> Surface.ROTATION_90   // 正向横屏（左旋）
            else -> Surface.ROTATION_0           // 竖屏
        }
        // applyRotation runs only when the band changes, not on every sensor tick.
        if (newRot != activity.deviceRotation) {
            activity.deviceRotation = newRot
            activity.applyRotation()
        }
    }

    private companion object {
        const val UNKNOWN_LANDSCAPE = OrientationEventListener.ORIENTATION_UNKNOWN
    }
}
