/*
 * Loads directory nodes on the IO dispatcher; runCatching turns network or JSON errors into a
 * failed Result.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun fetchDirsWork(): Result<List<ApiClient.DirNode>> = withContext(Dispatchers.IO) {
    runCatching {
        val arr = JSONArray(ApiClient.get("/api/dirs"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Absent fields default to empty strings or 0 rather than throwing.
            ApiClient.DirNode(
                o.optString("id"),
                o.optString("name"),
                o.optString("parent_id"),
                o.optInt("order"),
            )
        }
    }
}
