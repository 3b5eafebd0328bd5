/*
 * Batch-flushes saved photos after a short delay, then updates UI on the main thread.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.util.PhotoSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CameraActivity.flushSavedPhotos() {
    // 稍等 3 秒再批量推送
    delay(3000)
    val r = PhotoSync.flush(this, "")
    // Hint only when the flush reports a blocked network.
    if (r.netBlocked) withContext(Dispatchers.Main) { showNetBlockedHint() }
    withContext(Dispatchers.Main) { refreshSyncBar() }
}
