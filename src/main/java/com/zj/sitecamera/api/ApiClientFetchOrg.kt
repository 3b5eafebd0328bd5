package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun ApiClient.fetchOrg(): Result<List<ApiClient.OrgNode>> = withContext(Dispatchers.IO) {
    kotlin.runCatching {
        val arr = JSONArray(get("/api/org"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing parent_id becomes an empty string, and a missing order becomes 0.
            ApiClient.OrgNode(o.optString("id"), o.optString("name"), o.optString("parent_id"), o.optInt("order"))
        }
    }
}
