/*
 * Moves the given photo ids to location lid on the server; on success it clears the selection and
 * reloads.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

internal suspend fun GalleryActivity.batchMove(ids: List<String>, lid: String, label: String) {
    val r = ApiClient.photoMove(ids, lid)
    r.onSuccess { toast("已移动 ${ids.size} 张到「$label」（本机文件位置不变）"); picked.clear(); loadPhotos() }
    r.onFailure { toast("移动失败：${it.message}") }
}
