/*
 * Asks the server how many sub-directories and sites deleting a directory would touch, shows those
 * counts in a confirmation dialog, and launches deleteDirAndRefresh in the activity's lifecycle
 * scope only when the user confirms.
 */
package com.zj.sitecamera.ui

import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zj.sitecamera.api.ApiClient

import kotlinx.coroutines.launch

/** 删除目录前先预查影响范围并提示，确认后再删。 */
internal suspend fun LocationsActivity.confirmDeleteDir(d: ApiClient.DirNode) {
    // getOrNull turns a failed impact check into null, so the dialog still opens with an offline
    // note instead of aborting.
    val impact = ApiClient.checkDirImpact(d.id).getOrNull()
    val msg = buildString {
        append("子目录会上移一层，这些站点的归属会被清空（站点本身不会删）：\n\n")
        if (impact != null) {
            if (impact.subDirs > 0) append("· 受影响下级目录：${impact.subDirs} 个\n")
            append("· 受影响站点：${impact.affectedSites} 处")
            if (impact.affectedSites == 0 && impact.subDirs == 0) append("（没有下级，也没有站点，可以放心删）")
        } else {
            append("· 无法向服务端确认范围（可能离线）")
        }
        append("\n\n删掉后可在「站点管理」里重新指定这些站点的归属。")
    }
    MaterialAlertDialogBuilder(this)
        .setTitle("删除目录「${impact?.name ?: d.name}」？")
        .setMessage(msg)
        .setPositiveButton("确认删除") { _, _ ->
            lifecycleScope.launch { deleteDirAndRefresh(d) }
        }
        .setNegativeButton("取消", null)
        .show()
}
