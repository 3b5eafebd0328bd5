package com.zj.sitecamera.ui

class CameraActivityOnResume3(private val activity: CameraActivity) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // The sync badge refreshes first, then locations reload.
        activity.apply { refreshSiteSyncBadge(); loadLocations() }
    }
}
