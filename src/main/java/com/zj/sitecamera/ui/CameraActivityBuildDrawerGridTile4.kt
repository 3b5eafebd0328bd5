package com.zj.sitecamera.ui

class CameraActivityBuildDrawerGridTile4(private val activity: CameraActivity) : kotlin.jvm.functions.Function0<Unit> {
    /**
     * Takes no input, so it can be handed out as a plain no-arg callback.
     */
    override fun invoke() {
        activity.apply { updateWatermarkPreview() }
    }
}
