/*
 * Fetches the /api/me profile into ApiClient.Me on the IO dispatcher, failing the Result on any
 * error.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchMeRequest(): Result<ApiClient.Me> = withContext(Dispatchers.IO) {
    runCatching {
        val o = JSONObject(ApiClient.get("/api/me"))
        // Absent fields, including a missing scope object, become empty strings.
        ApiClient.Me(
            o.optString("phone"), o.optString("name"), o.optString("role"),
            o.optString("org_id"), o.optString("team"), o.optString("org_path"),
            o.optJSONObject("scope")?.optString("text") ?: "",
        )
    }
}
