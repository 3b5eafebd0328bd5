/*
 * Parses per-site photo statistics for the last given number of days into stat items, each with
 * its shooting dates and per-uploader counts; failures become a failed Result.
 */
package com.zj.sitecamera.api

import org.json.JSONArray
import org.json.JSONObject

/** 拍摄统计：近 days 天按站点汇总的拍摄张数、有拍摄的日期及按上传人明细。 */
internal suspend fun fetchPhotoStatsRequest(days: Int): Result<List<ApiClient.SiteStatItem>> = runCatching {
    val obj = JSONObject(ApiClient.get("/api/photo/stats?days=$days"))
    // A missing bySite array gives an empty list rather than an error.
    val arr = obj.optJSONArray("bySite") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Blank date strings are dropped.
        val dates = o.optJSONArray("dates")?.let { da ->
            (0 until da.length()).map { da.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        // Uploaders whose count is zero or less are dropped, including those with no count, which
        // reads as 0.
        val by = o.optJSONArray("by")?.let { ba ->
            (0 until ba.length()).map { j ->
                val b = ba.getJSONObject(j)
                ApiClient.SiteBy(b.optString("phone"), b.optString("name"), b.optInt("count"))
            }.filter { it.count > 0 }
        } ?: emptyList()
        ApiClient.SiteStatItem(
            o.optString("place"), o.optString("district"), o.optString("team"),
            o.optInt("total"), dates, by, o.optString("town"))
    }
}
