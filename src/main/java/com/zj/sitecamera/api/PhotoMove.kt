/*
 * Moves several photos to one location in a single request, sending their ids as a JSON array.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** 批量把照片移到别的位置。 */
internal fun photoMoveWork(ids: List<String>, locId: String): Result<Unit> = runCatching {
    ApiClient.withFailover { b -> ApiClient.postOnce(
        "$b/api/photo/move",
        JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } }).put("loc_id", locId),
        Prefs.token
    ) }
    // Only success matters; the reply is dropped.
    Unit
}
