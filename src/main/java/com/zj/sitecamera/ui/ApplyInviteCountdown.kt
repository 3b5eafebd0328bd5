/*
 * Pushes a new countdown length for one invite code and refreshes that row from the reply.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

internal suspend fun CameraActivity.applyInviteCountdown(row: CameraActivity.InviteCdRow, total: Int) {
    ApiClient.setInviteCountdown(row.code, total)
        .onSuccess { cd ->
            row.remainMs = cd.remainMs
            // tv may be null; remainMs is still updated either way.
            row.tv?.let { it.text = inviteCdText(row.remainMs); it.setTextColor(inviteCdColor(row.remainMs)) }
            startInviteCdTicker(); toast("已生效：${durWords(total)}内注册有效")
        }
        .onFailure { toast(it.message ?: "设置失败") }
}
