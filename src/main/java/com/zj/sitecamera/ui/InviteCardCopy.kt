/*
 * Invite card click action that selects, copies and announces its code.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient
import kotlin.jvm.internal.Ref

internal class InviteCardCopy(
    private val selCode: Ref.ObjectRef<String>,
    private val inv: ApiClient.TeamInvite,
    private val activity: CameraActivity,
    private val pathText: String,
) : () -> Unit {
    override fun invoke() {
        // Shared ref, so the list's selection follows the last copied card.
        selCode.element = inv.code
        activity.copyText(inv.code)
        activity.toast("已复制邀请码 ${inv.code}（$pathText）")
    }
}
