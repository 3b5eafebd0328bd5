/*
 * Reports a successful save and returns the launched refresh Job to the caller.
 */
package com.zj.sitecamera.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 保存成功提示：刷新缩略图，并在稍后刷新 NAS 卡片与同步栏。 */
internal fun CameraActivity.notifySaved(savedPath: String): Job {
    // Marked shots get a tag in the toast.
    val tag = if (markMode) "（★重点）" else ""
    toast("已保存$tag：Pictures/$savedPath")
    loadLatestThumb()
    return lifecycleScope.launch { refreshAfterSave() }
}
