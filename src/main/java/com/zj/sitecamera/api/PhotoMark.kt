/*
 * Sets or clears one photo's mark through the mark endpoint.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

/** 打/去标记照片。 */
internal fun photoMarkWork(id: String, marked: Boolean): Result<Unit> = runCatching {
    ApiClient.withFailover { b -> ApiClient.postOnce(
        "$b/api/photo/mark",
        JSONObject().put("id", id).put("marked", marked),
        Prefs.token
    ) }
    // Response text is ignored; exceptions become a failed Result.
    Unit
}
