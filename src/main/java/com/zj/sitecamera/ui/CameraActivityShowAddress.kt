/*
 * Stores the new address text and redraws the watermark preview with it.
 */
package com.zj.sitecamera.ui

internal fun CameraActivity.showAddress(text: String) {
    curAddress = text
    updateWatermarkPreview()
}
