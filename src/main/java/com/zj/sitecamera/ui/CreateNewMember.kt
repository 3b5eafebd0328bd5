/*
 * Refreshes activity.orgs from the server, rejects a selected org id no longer in it, then creates
 * the member and reloads the list on success.
 */
package com.zj.sitecamera.ui

import android.widget.Toast
import com.zj.sitecamera.api.ApiClient
import kotlin.jvm.internal.Ref

suspend fun createNewMember(
    orgId: Ref.ObjectRef<String>,
    activity: MembersActivity,
    phone: String,
    name: String,
    pwd: String,
    role: Ref.ObjectRef<String>,
) {
    // 创建前拉一遍最新组织树，校验 orgId 是否还在。
    ApiClient.fetchOrg().getOrNull()?.let { if (it.isNotEmpty()) activity.orgs = it }
    // A blank orgId skips this check, and a failed or empty fetch leaves the previous
    // activity.orgs in place.
    if (orgId.element.isNotBlank() && activity.orgs.none { it.id == orgId.element }) {
        Toast.makeText(activity, "选中的组织节点在服务端已不存在，请重新选择。", Toast.LENGTH_LONG).show()
        return
    }
    ApiClient.createMember(phone, name, pwd, role.element, orgId.element)
        .onSuccess { Toast.makeText(activity, "已创建 $name（初始密码 $pwd）", Toast.LENGTH_LONG).show(); activity.load() }
        .onFailure { Toast.makeText(activity, "失败：${it.message}", Toast.LENGTH_LONG).show() }
}
