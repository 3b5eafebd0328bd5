/*
 * Loads tunable settings from the settings endpoint on the IO dispatcher and returns any network
 * or JSON exception as a failed Result rather than throwing.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设置可调项 */
suspend fun ApiClient.fetchSettingsRequest(): Result<ApiClient.AppSettings> = withContext(Dispatchers.IO) {
    runCatching {
        val r = ApiClient.get("/api/settings")
        val j = JSONObject(r)
        // Missing keys fall back to defaults; member_cross_team accepts a boolean, the string
        // "true" or a nonzero number, so 1 gives true while "yes" gives false.
        ApiClient.AppSettings(
            defaultRadius = j.optInt("default_radius", 0),
            memberPhotoScope = j.optString("member_photo_scope", "team"),
            memberPhotoDeleteScope = j.optString("member_photo_delete_scope", "own"),
            memberCrossTeam = when (val v = j.opt("member_cross_team")) {
                is Boolean -> v
                is String -> v == "true"
                is Number -> v.toInt() != 0
                else -> false
            }
        )
    }
}
