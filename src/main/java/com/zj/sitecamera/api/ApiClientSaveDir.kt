/*
 * Posts a directory's id, name, parent and order, ignoring the response body and reporting only
 * success or the thrown error.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs

import org.json.JSONObject

internal fun saveDirWork(id: String, name: String, parentId: String?, order: Int): Result<Unit> =
    runCatching {
        val j = JSONObject()
            .put("id", id).put("name", name)
            .put("parent_id", parentId)
            .put("order", order)
        ApiClient.post("/api/dirs", j, Prefs.token)
        Unit
    }
