/*
 * Redraws the watermark preview, then asks for site confirmation before shooting.
 */
package com.zj.sitecamera.ui

internal fun CameraActivity.refreshPreviewAndConfirmSite() {
    updateWatermarkPreview()
    confirmSiteBeforeShoot()
}
