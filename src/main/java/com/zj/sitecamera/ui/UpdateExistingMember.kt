/*
 * Saves edits to an existing member by refreshing activity.orgs, rejecting an org id the server no
 * longer has, and warning when the member leaves its org. It then sends the trimmed name, role and
 * org, keeping the phone and disabled flag as they were.
 */
package com.zj.sitecamera.ui

import android.widget.EditText
import android.widget.Toast
import com.zj.sitecamera.api.ApiClient
import kotlin.jvm.internal.Ref

suspend fun updateExistingMember(
    orgId: Ref.ObjectRef<String>,
    activity: MembersActivity,
    existing: ApiClient.Member,
    etName: EditText,
    role: Ref.ObjectRef<String>,
) {
    // 改前先刷一次 activity.orgs，再决定 orgId 是不是还存在。
    ApiClient.fetchOrg().getOrNull()?.let { if (it.isNotEmpty()) activity.orgs = it }
    if (orgId.element.isNotBlank() && activity.orgs.none { it.id == orgId.element }) {
        Toast.makeText(activity, "选中的组织节点在服务端已不存在（可能已被删除），请重新选择。", Toast.LENGTH_LONG).show()
        return
    }
    // 之前选了分组、现在取消分组时给用户提示。
    if (existing.orgId.isNotBlank() && orgId.element.isBlank()) {
        // The name lookup uses the freshly fetched orgs, so if the old org is gone too, the
        // fallback label is shown.
        val prev = activity.orgs.firstOrNull { it.id == existing.orgId }?.name ?: "原团队"
        Toast.makeText(activity, "已移到未分组：该成员将不再属于「$prev」，看不到团队照片。", Toast.LENGTH_LONG).show()
    }
    ApiClient.updateMember(
        existing.phone,
        etName.text.toString().trim(),
        role.element,
        orgId.element,
        "",
        existing.disabled,
    ).onSuccess { Toast.makeText(activity, "已保存", Toast.LENGTH_SHORT).show(); activity.load() }
        .onFailure { Toast.makeText(activity, "失败：${it.message}", Toast.LENGTH_LONG).show() }
}
