package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 拉服务端统计 */
suspend fun ApiClient.fetchStats(): Result<ApiClient.CloudStats> = withContext(Dispatchers.IO) {
    // A network error or a body that is not a JSON object becomes a failed Result.
    runCatching {
        val r = ApiClient.get("/api/stats")
        val j = JSONObject(r)
        // Missing fields read as 0 or an empty string, so a partial response still yields stats.
        ApiClient.CloudStats(
            photoCount = j.optInt("photo_count"),
            totalSize = j.optLong("total_size"),
            locationCount = j.optInt("location_count"),
            memberCount = j.optInt("member_count"),
            markedCount = j.optInt("marked_count"),
            recycleCount = j.optInt("recycle_count"),
            hierFingerprint = j.optString("hier_fingerprint"),
            dirCount = j.optInt("dir_count"),
            ungroupedCount = j.optInt("ungrouped_count"),
            maxDepth = j.optInt("max_depth")
        )
    }
}
