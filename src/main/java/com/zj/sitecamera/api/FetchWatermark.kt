/*
 * Fetches /api/watermark on the IO dispatcher and maps the reply to a TeamLogo, with any request
 * or JSON error becoming a failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.api.ApiClient.TeamLogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.fetchWatermarkRequest(): Result<TeamLogo> = withContext(Dispatchers.IO) {
    runCatching {
        val j = JSONObject(get("/api/watermark"))
        // Alpha is clamped to 10..100, so 150 becomes 100. A size of 0 or less falls back to 44,
        // and a missing logo_on means on.
        TeamLogo(
            logo = j.optString("logo"),
            alpha = j.optInt("logo_alpha", 100).coerceIn(10, 100),
            size = j.optInt("logo_size", 44).let { if (it > 0) it else 44 },
            on = if (j.has("logo_on")) j.optBoolean("logo_on", true) else true,
        )
    }
}
