package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs

import org.json.JSONObject

/**
 * 创建成员：提交手机号、姓名、密码、角色与所属组织。
 */
suspend fun createMember(
    phone: String, name: String,
    password: String, role: String, orgId: String,
): Result<Unit> = runCatching {
    val body = JSONObject()
        .put("phone", phone).put("name", name)
        .put("password", password).put("role", role).put("org_id", orgId)
    // Sent with the stored token; thrown errors become a failed Result.
    ApiClient.post("/api/member/create", body, Prefs.token)
}
