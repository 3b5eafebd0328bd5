/*
 * Delegates the resume-time preview refresh directly to updateWatermarkPreview, adding no logic.
 */
package com.zj.sitecamera.ui

// 回前台时刷新水印预览。
fun CameraActivity.updateWatermarkPreviewOnResume() {
    updateWatermarkPreview()
}
