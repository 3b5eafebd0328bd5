/*
 * Sets or clears the star mark on each listed photo. Uploaded photos are marked on the server, and
 * local-only photos are marked by renaming the file. One toast then reports the counts, and the
 * gallery reloads.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

internal suspend fun GalleryActivity.batchStar(list: List<GalleryActivity.Photo>, target: Boolean) {
    // Only the first error message is kept for the toast.
    var cloudOk = 0; var localOk = 0; var fail = 0; var lastErr = ""
    list.forEach { ph ->
        val sid = ph.serverId
        if (sid != null) {
            // Cloud photos are marked on the server; a local copy, if any, is renamed as well
            val r = ApiClient.photoMark(sid, target)
            if (r.isSuccess) { cloudOk++; if (ph.uri != null) renameStar(ph, target) }
            else { fail++; if (lastErr.isBlank()) lastErr = r.exceptionOrNull()?.message ?: "网络或权限问题" }
        } else {
            if (renameStar(ph, target)) localOk++ else { fail++; if (lastErr.isBlank()) lastErr = "这台手机不允许改文件名" }
        }
    }
    val act = if (target) "标为重点" else "取消重点"
    // The toast shows only the error when every photo failed, and leads with cloud counts when any
    // cloud mark worked. For example, 2 cloud successes and 1 failure give "已标为重点 2 张云端照片，1
    // 张失败（…）".
    toast(
        if (fail == list.size) "$act 失败：$lastErr"
        else if (cloudOk > 0) "已$act ${cloudOk} 张云端照片" +
            (if (localOk > 0) "，本机 ${localOk} 张" else "") +
            (if (fail > 0) "，${fail} 张失败（$lastErr）" else "")
        else "已$act 本机 ${localOk} 张" +
            (if (fail > 0) "，${fail} 张失败（$lastErr）" else "")
    )
    picked.clear(); loadPhotos()
}
