package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun ApiClient.fetchMembers(): Result<List<ApiClient.Member>> = withContext(Dispatchers.IO) {
    kotlin.runCatching {
        val arr = JSONArray(get("/api/members"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Absent fields default to an empty string, false or 0, but a non-object element fails
            // the whole Result.
            ApiClient.Member(o.optString("phone"), o.optString("name"), o.optString("role"), o.optString("org_id"),
                o.optBoolean("disabled"), o.optInt("photo_count"), o.optString("app_version"), o.optString("last_seen"),
                o.optInt("scope_dirs"), o.optInt("scope_sites"), o.optString("scope_top"))
        }
    }
}
