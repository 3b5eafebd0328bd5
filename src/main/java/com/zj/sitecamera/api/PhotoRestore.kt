package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** 恢复照片。 */
internal fun photoRestore(ids: List<String>): Result<Unit> = runCatching {
    // An empty ids list still sends a request, with an empty JSON array.
    ApiClient.post("/api/photo/restore", JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } }), Prefs.token)
    Unit
}
