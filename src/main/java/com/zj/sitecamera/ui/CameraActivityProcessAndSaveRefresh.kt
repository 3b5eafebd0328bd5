package com.zj.sitecamera.ui

internal fun CameraActivity.processAndSaveRefresh() {
    // Refreshes the sync bar after saving.
    refreshSyncBar()
}
