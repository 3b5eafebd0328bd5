package com.zj.sitecamera.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zj.sitecamera.util.DirStore
import kotlinx.coroutines.launch

/**
 * Create a directory under [parentId] ("" 根目录). The chosen parent is verified against the (freshly
 * refreshed) tree first; a same-named *sibling* under the same parent must be confirmed since duplicate names
 * make the photo-archived path ambiguous.
 */
internal suspend fun LocationsActivity.checkNewDir(parentId: String, name: String) {
    // An empty or failed refresh keeps the cached tree rather than wiping it.
    DirStore.refresh().onSuccess { if (it.isNotEmpty()) { dirs = it } }
    val nodes = DirStore.flatten(dirs)
    // A blank parent means the top level, which needs no existence check.
    if (parentId.isNotBlank() && nodes.none { it.first.id == parentId }) {
        Toast.makeText(this, "选中的上级目录在服务端已不存在，请关闭后重新打开本页再试。", Toast.LENGTH_LONG).show()
        return
    }
    // Sibling names are trimmed, but name is compared exactly as passed.
    val sibling = DirStore.children(dirs, parentId).firstOrNull { it.name.trim() == name }
    if (sibling != null) {
        val parentLabel = if (parentId.isBlank()) "一级" else DirStore.pathOf(dirs, parentId)
        MaterialAlertDialogBuilder(this)
            .setTitle("已有同名目录")
            .setMessage("「$parentLabel」下已经有一个「$name」。\n\n同名目录会让照片归档路径无法区分，建议换个名字。仍要继续吗？")
            .setPositiveButton("仍要创建") { _, _ -> lifecycleScope.launch { doCreateDir(name, parentId) } }
            .setNegativeButton("取消", null)
            .show()
        // Creation then happens only from the dialog's positive button.
        return
    }
    doCreateDir(name, parentId)
}
