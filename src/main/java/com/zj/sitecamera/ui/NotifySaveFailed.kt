/*
 * Toasts the exception message after a failed save.
 */
package com.zj.sitecamera.ui

internal fun CameraActivity.notifySaveFailed(e: Exception) {
    toast("保存失败：${e.message}")
}
