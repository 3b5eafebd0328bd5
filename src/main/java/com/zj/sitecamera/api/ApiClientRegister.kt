/*
 * Registers an account without an auth token and maps the reply to a LoginResult. Network and
 * parse errors come back as a failed result instead of being thrown.
 */
package com.zj.sitecamera.api

import org.json.JSONObject

internal fun registerRequest(
    phone: String, password: String, invite: String, name: String
): ApiClient.LoginResult {
    return try {
        val j = JSONObject().put("phone", phone).put("password", password)
            .put("invite", invite).put("name", name)
        val r = JSONObject(ApiClient.post("/api/register", j, ""))
        // Success depends only on a token key being present. The role is fixed to member, and the
        // name comes from the caller's input, not from the reply.
        if (r.has("token")) ApiClient.LoginResult(
            true, r.optString("token"), "member", name,
            r.optString("team"), r.optString("org_id"), r.optString("org_path")
        )
        else ApiClient.LoginResult(false, error = r.optString("error", "注册失败"))
    } catch (e: Exception) { ApiClient.LoginResult(false, error = "连不上服务器：${e.message}") }
}
