/*
 * Posts the invite code and name to /api/join with the stored Prefs.token and returns the team
 * name. When the reply carries org_id, it also saves that id and org_path into Prefs.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 用邀请码入组：返回组织名 */
suspend fun ApiClient.joinTeamRequest(invite: String, name: String): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val j = JSONObject(
            ApiClient.post(
                "/api/join",
                JSONObject().put("invite", invite).put("name", name),
                token = Prefs.token
            )
        )
        // 返回含 org_id 时落本地 org 与路径
        if (j.has("org_id")) {
            Prefs.userOrgId = j.optString("org_id")
            Prefs.teamPath = j.optString("org_path")
        }
        // A missing team key gives an empty string rather than a failure, so only thrown errors
        // make the Result fail.
        j.optString("team")
    }
}
