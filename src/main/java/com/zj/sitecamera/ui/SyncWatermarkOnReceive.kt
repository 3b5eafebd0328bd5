/*
 * Runs the resume-time watermark sync on receipt. runCatching turns any thrown exception into a
 * discarded Result.
 */
package com.zj.sitecamera.ui

// 收到广播后同步水印，异常一律吞掉。
suspend fun CameraActivity.syncWatermarkOnReceive() {
    runCatching {
        syncWatermarkOnResume()
    }
}
