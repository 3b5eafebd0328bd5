package com.zj.sitecamera.api

class ApiClient {

    /**
     * Every field except ok defaults to an empty string, so a result can be built from ok and
     * error alone.
     */
    data class LoginResult(
        val ok: Boolean,
        val token: String = "",
        val role: String = "",
        val name: String = "",
        val team: String = "",
        val orgId: String = "",
        val orgPath: String = "",
        val error: String = "",
    )

    // images 是 List<String>，pinned/fixed 是 boolean。
    data class Issue(
        val id: String = "",
        val title: String = "",
        val content: String = "",
        val images: List<String> = emptyList(),
        val pinned: Boolean = false,
        val fixed: Boolean = false,
        val createdAt: String = "",
        val updatedAt: String = "",
    )

    data class DirNode(
        val id: String,
        val name: String,
        val parentId: String,
        val order: Int,
    )

    /**
     * display() uses isBlank, so a node of only whitespace also counts as empty and team is shown
     * instead.
     */
    data class InviteInfo(
        val code: String,
        val team: String,
        val node: String,
        val orgPath: String,
        val expiresAt: String,
    ) {
        // 显示用：node 不空显示 node，否则显示 team
        fun display(): String = if (node.isBlank()) team else node
    }

    // 邀请倒计时
    data class InviteCountdown(
        val code: String,
        val remainMs: Long,      // 剩余毫秒
        val expireText: String,
    )

    data class DirImpact(val name: String, val subDirs: Int, val affectedSites: Int)
}
