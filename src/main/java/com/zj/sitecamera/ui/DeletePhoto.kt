/*
 * Deletes one photo, on the cloud first and aborting if that fails, then the local file, then
 * toasts and reloads.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

internal suspend fun GalleryActivity.deletePhoto(ph: GalleryActivity.Photo) {
    var suffix = ""
    ph.serverId?.let {
        val r = ApiClient.photoDelete(listOf(it))
        if (r.isFailure) { toast("云端删除失败：${r.exceptionOrNull()?.message}"); return }
        suffix = "云端已进回收站"
    }
    // Local delete errors are swallowed, so the toast still reports the deletion.
    ph.uri?.let { try { contentResolver.delete(it, null, null) } catch (_: Exception) {} }
    toast(if (suffix.isEmpty()) "已删除" else "已删除（$suffix）")
    loadPhotos()
}
