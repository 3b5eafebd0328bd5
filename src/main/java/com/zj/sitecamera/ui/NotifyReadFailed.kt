/*
 * Shows a toast telling the user that reading the photo failed.
 */
package com.zj.sitecamera.ui

internal fun CameraActivity.notifyReadFailed() {
    toast("照片读取失败")
}
