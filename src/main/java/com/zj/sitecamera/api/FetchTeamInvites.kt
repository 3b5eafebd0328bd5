package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** 拉团队邀请码列表 */
suspend fun ApiClient.fetchTeamInvites(): Result<List<ApiClient.TeamInvite>> = withContext(Dispatchers.IO) {
    runCatching {
        val r = ApiClient.get("/api/invites")
        val arr = JSONArray(r)
        val list = mutableListOf<ApiClient.TeamInvite>()
        for (i in 0 until arr.length()) {
            // An element that is not an object throws here and fails the whole fetch.
            val j = arr.getJSONObject(i)
            val team = j.optString("team")
            val code = j.optString("code")
            // Entries without a team or code are skipped, so the list can be shorter than the
            // array.
            if (team.isBlank() || code.isBlank()) continue
            list.add(ApiClient.TeamInvite(
                team = team,
                code = code,
                orgId = j.optString("org_id"),
                orgPath = j.optString("org_path"),
                auto = j.optBoolean("auto", false),
                remainMs = when {
                    // Result: the server value if present (-1 if unparseable); 0 when only expires
                    // is given; -1 when neither exists.
                    j.has("remain_ms") -> j.optLong("remain_ms", -1)
                    j.optString("expires").isNotBlank() -> 0L  // 有 expires 但无 remain_ms
                    else -> -1L
                },
                expireText = j.optString("expire_text"),
                expired = j.optBoolean("expired", false)
            ))
        }
        list
    }
}
