package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchLocStats(): Result<ApiClient.CloudStats> = withContext(Dispatchers.IO) {
    runCatching {
        val o = JSONObject(ApiClient.get("/api/locstats"))
        // Positions this endpoint does not fill are 0; absent scopes default to "team" and "own".
        ApiClient.CloudStats(
            o.optInt("photo_count", 0), o.optLong("total_size", 0),
            o.optInt("location_count"), 0, 0, 0, o.optString("hier_fingerprint"),
            o.optInt("dir_count"), 0, 0,
            o.optString("view_scope", "team"),
            o.optString("delete_scope", "own"),
        )
    }
}
