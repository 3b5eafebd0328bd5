/*
 * Resets a password by resending the member's own name, role, org and disabled flag with the new
 * pwd; the list is not reloaded afterwards.
 */
package com.zj.sitecamera.ui

import android.widget.Toast
import com.zj.sitecamera.api.ApiClient

suspend fun resetMemberPassword(m: ApiClient.Member, pwd: String, activity: MembersActivity) {
    // 复用 updateMember，把 password 设成新密码来重置。
    ApiClient.updateMember(m.phone, m.name, m.role, m.orgId, pwd, m.disabled)
        .onSuccess { Toast.makeText(activity, "密码已重置", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(activity, "失败：${it.message}", Toast.LENGTH_LONG).show() }
}
