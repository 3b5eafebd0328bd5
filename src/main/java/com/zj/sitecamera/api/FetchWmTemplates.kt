/*
 * Loads the watermark template library into a WmServerState with the selected slug, the rev stamp
 * and the address levels. Network errors and top-level JSON errors become a failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.api.ApiClient.WmServerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 拉模板库（含当前选中 slug + 版本戳）；单个模板解析失败则跳过 */
suspend fun ApiClient.fetchWmTemplatesRequest(): Result<WmServerState> = withContext(Dispatchers.IO) {
    runCatching {
        val j = JSONObject(get("/api/wm/templates"))
        // A missing templates array yields an empty list, not an error.
        val arr = j.optJSONArray("templates") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull {
            try {
                parseWmTemplate(arr.getJSONObject(it))
            } catch (e: Exception) {
                // A template whose parse throws is dropped, so three entries with one bad one give
                // a list of two.
                null
            }
        }
        // 无 addrLevels → null
        val addr = if (j.has("addrLevels")) j.optString("addrLevels", "") else null
        // A missing selected key gives an empty string, and a missing rev gives 0.
        WmServerState(list, j.optString("selected"), j.optLong("rev", 0L), addr)
    }
}
