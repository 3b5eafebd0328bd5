/*
 * Passes a server watermark state straight to CameraActivity's new-watermark confirmation prompt.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

// 服务端水印有变更时弹出确认。
fun CameraActivity.confirmWatermarkOnResume(st: ApiClient.WmServerState) {
    confirmNewWatermark(st)
}
