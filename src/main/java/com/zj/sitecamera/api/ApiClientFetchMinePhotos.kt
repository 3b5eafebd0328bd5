/*
 * Fetches /api/photo/mine on the IO dispatcher and maps each array entry to a MinePhoto, failing
 * the Result on any error.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// 每项为原文件（相对路径）+ 拍摄时间
internal suspend fun ApiClient.fetchMinePhotosRequest(): Result<List<ApiClient.MinePhoto>> = withContext(Dispatchers.IO) {
    kotlin.runCatching {
        val arr = JSONArray(get("/api/photo/mine"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Absent keys become empty strings.
            ApiClient.MinePhoto(o.optString("file"), o.optString("taken"))
        }
    }
}
