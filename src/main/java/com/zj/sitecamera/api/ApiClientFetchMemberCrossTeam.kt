/*
 * Fetches the settings JSON on the IO dispatcher; any request or parse error becomes a failed
 * Result.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 成员跨组开关：服务端可能以布尔、字符串或数字返回
internal suspend fun ApiClient.fetchMemberCrossTeam(): Result<Boolean> = withContext(Dispatchers.IO) {
    kotlin.runCatching {
        val raw = get("/api/settings")
        val j = JSONObject(raw)
        when (val v = j.opt("member_cross_team")) {
            is Boolean -> v
            is String -> v == "true"
            is Number -> v.toInt() != 0
            else -> false
        }
    }
}
