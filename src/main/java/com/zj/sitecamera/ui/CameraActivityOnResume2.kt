package com.zj.sitecamera.ui

/**
 * Takes no input; it only refreshes the watermark preview.
 */
class CameraActivityOnResume2(private val activity: CameraActivity) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        activity.apply { updateWatermarkPreview() }
    }
}
