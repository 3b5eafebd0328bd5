/*
 * Posts the phone and password to /api/login with an empty token and always returns a LoginResult
 * instead of throwing.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.loginRequest(phone: String, password: String): ApiClient.LoginResult = withContext(Dispatchers.IO) {
    try {
        val j = JSONObject(
            ApiClient.post(
                "/api/login",
                JSONObject().put("phone", phone).put("password", password),
                token = ""
            )
        )
        // The presence of token alone decides success, and any other field that is absent becomes
        // an empty string.
        if (j.has("token")) {
            ApiClient.LoginResult(
                ok = true,
                token = j.optString("token"),
                role = j.optString("role"),
                name = j.optString("name"),
                team = j.optString("team"),
                orgId = j.optString("org_id"),
                orgPath = j.optString("org_path"),
            )
        } else {
            // Without a token, the server's error text is used, or 登录失败 if the reply has none.
            ApiClient.LoginResult(
                ok = false,
                error = j.optString("error", "登录失败")
            )
        }
    } catch (e: Exception) {
        // Any thrown exception, including a JSON parse error, is reported as a connection failure
        // that carries its message.
        ApiClient.LoginResult(ok = false, error = "连不上服务器：${e.message}")
    }
}
