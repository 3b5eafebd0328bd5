/*
 * Posts one member record as JSON to /api/members with the stored token, capturing any thrown
 * error in the returned Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

/** 保存成员到 /api/members（disabled=true 禁用） */
internal suspend fun updateMemberCall(phone: String, name: String, role: String, orgId: String, password: String, disabled: Boolean): Result<Unit> {
    // runCatching turns a failure from JSON building or the post into a failed Result.
    return runCatching {
        val j = JSONObject()
            .put("phone", phone)
            .put("name", name)
            .put("role", role)
            .put("org_id", orgId)
            .put("password", password)
            .put("disabled", disabled)
        ApiClient.post("/api/members", j, Prefs.token)
    }
}
