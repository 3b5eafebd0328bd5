/*
 * Posts the location fields as one JSON object; any exception from building or posting becomes a
 * failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

// 说明：保存一个地理地点。
internal fun saveLocationWork(id: String, name: String, lng: Double, lat: Double, address: String, radius: Int, remark: String, dirId: String): Result<Unit> = runCatching {
    val j = JSONObject().put("id", id).put("name", name).put("lng", lng).put("lat", lat)
        .put("address", address).put("radius", radius).put("remark", remark).put("dir_id", dirId)
    ApiClient.post("/api/locations", j, Prefs.token)
    // The response body is discarded; success only means that post returned.
    Unit
}
