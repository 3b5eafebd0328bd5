/*
 * Fills the invite list with one card per team invite, preselecting the first code and starting
 * the countdown ticker.
 */
package com.zj.sitecamera.ui

import android.widget.LinearLayout
import android.widget.TextView
import com.zj.sitecamera.api.ApiClient
import kotlin.jvm.internal.Ref

internal suspend fun CameraActivity.showInviteList(
    inviteList: LinearLayout,
    selCode: Ref.ObjectRef<String>,
    sub: Int,
    skyBlue: Int,
    ink: Int,
    orange: Int,
) {
    // A failed fetch is treated like an empty list, so errors show the no-team message.
    val invites = ApiClient.fetchTeamInvites().getOrElse { emptyList() }
    if (invites.isEmpty()) {
        inviteList.addView(TextView(this).apply {
            text = "管理员还未创建团队，暂无可用的邀请码"
            setTextColor(sub); textSize = 13f
        }); return
    }
    selCode.element = invites.first().code
    invites.forEach { inv -> inviteList.addView(inviteCard(this, skyBlue, ink, sub, orange, selCode, inv)) }
    startInviteCdTicker()
}
