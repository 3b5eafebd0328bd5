/*
 * Toggles a member's disabled flag through updateMember, resending its other stored fields
 * unchanged, and reloads the list on success.
 */
package com.zj.sitecamera.ui

import android.widget.Toast
import com.zj.sitecamera.api.ApiClient

suspend fun setMemberDisabled(m: ApiClient.Member, disabled: Boolean, activity: MembersActivity) {
    // Passes an empty password, as updateExistingMember does.
    ApiClient.updateMember(m.phone, m.name, m.role, m.orgId, "", disabled)
        .onSuccess {
            val msg = if (disabled) "已停用 " else "已启用 "
            Toast.makeText(activity, "$msg${m.name}", Toast.LENGTH_SHORT).show()
            activity.load()
        }
        .onFailure { Toast.makeText(activity, "失败：${it.message}", Toast.LENGTH_LONG).show() }
}
