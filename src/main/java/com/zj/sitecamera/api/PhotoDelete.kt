package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** 删除照片。 */
internal fun photoDelete(ids: List<String>): Result<Unit> = runCatching {
    // Anything thrown here becomes a failed Result, and the response is discarded.
    ApiClient.post("/api/photo/delete", JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } }), Prefs.token)
    Unit
}
