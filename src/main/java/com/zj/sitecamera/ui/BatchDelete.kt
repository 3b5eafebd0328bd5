package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

internal suspend fun GalleryActivity.batchDelete(allowed: List<GalleryActivity.Photo>) {
    val ids = allowed.mapNotNull { it.serverId }
    // Only photos already uploaded need a cloud delete; stop before touching local files if it fails
    if (ids.isNotEmpty()) {
        val r = ApiClient.photoDelete(ids)
        r.onFailure { err -> toast("云端删除失败：${err.message}"); return }
    }
    // Local deletes are best-effort, so one failing file is ignored and the rest are still
    // removed.
    allowed.forEach { it.uri?.let { u -> try { contentResolver.delete(u, null, null) } catch (_: Exception) {} } }
    toast("已删除 ${allowed.size} 张")
    picked.clear(); loadPhotos()
}
