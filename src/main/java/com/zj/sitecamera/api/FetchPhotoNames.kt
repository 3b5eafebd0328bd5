/*
 * Asks the server about photo file names in batches and returns one info record for each entry the
 * server sends back; any network or JSON failure becomes a failed Result.
 */
package com.zj.sitecamera.api

import java.net.URLEncoder
import org.json.JSONArray

/** 按文件名（每批 80 个）向服务端查询照片是否存在、是否可见及上传人信息。 */
internal suspend fun fetchPhotoNamesRequest(names: List<String>): Result<List<ApiClient.PhotoNameInfo>> = runCatching {
    if (names.isEmpty()) emptyList() else {
        val out = mutableListOf<ApiClient.PhotoNameInfo>()
        // For example, 170 names make three requests (80, 80, 10), and each batch is comma-joined
        // and URL-encoded as one query value.
        names.chunked(80).forEach { part ->
            val q = URLEncoder.encode(part.joinToString(","), "UTF-8")
            val arr = JSONArray(ApiClient.get("/api/photo/names?names=$q"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(ApiClient.PhotoNameInfo(
                    o.optString("file"), o.optBoolean("exists"), o.optBoolean("can_see"),
                    o.optString("by"), o.optString("by_name"), o.optString("dir_id")))
            }
        }
        out
    }
}
