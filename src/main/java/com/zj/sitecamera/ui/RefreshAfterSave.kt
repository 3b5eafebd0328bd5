package com.zj.sitecamera.ui

import kotlinx.coroutines.delay

/** 保存后收尾：稍等 1.5 秒，再刷新 NAS 卡片 + 同步栏。 */
internal suspend fun CameraActivity.refreshAfterSave() {
    // The delay comes before both refreshes, and cancelling the coroutine here skips them.
    delay(1500)
    refreshNasCard()
    refreshSyncBar()
}
