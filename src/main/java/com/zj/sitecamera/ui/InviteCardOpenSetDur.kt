/*
 * Invite card action that opens the duration setter for its countdown row with the given ink and
 * sub values.
 */
package com.zj.sitecamera.ui

internal class InviteCardOpenSetDur(
    private val state: CameraActivity.InviteCdRow,
    private val activity: CameraActivity,
    private val ink: Int,
    private val sub: Int,
) : () -> Unit {
    override fun invoke() {
        activity.openSetDur(
            ink = ink,
            sub = sub,
            state
        )
    }
}
