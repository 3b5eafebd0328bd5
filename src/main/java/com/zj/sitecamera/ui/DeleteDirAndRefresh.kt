/*
 * Deletes a directory on the server. On success it refreshes the directories first, then
 * recomputes local site ownership and rebuilds the list and header; a failure only shows the
 * error.
 */
package com.zj.sitecamera.ui

import android.widget.Toast

import com.zj.sitecamera.api.ApiClient

/** 删除目录，成功后刷新目录、本地站点归属和列表。 */
internal suspend fun LocationsActivity.deleteDirAndRefresh(node: ApiClient.DirNode) {
    ApiClient.deleteDir(node.id)
        .onSuccess {
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            refreshDirs()          // 同步最新目录
            recomputeSyncFromLocal()
            rebuild()
            refreshHeader()
        }
        .onFailure { Toast.makeText(this, "删除失败：${it.message}", Toast.LENGTH_LONG).show() }
}
