/*
 * Posts one org node as JSON with the stored token; any exception becomes a failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

// 说明：保存一个部门节点（id、名称、上级 parent_id 与排序 order）。
internal fun saveOrgNodeWork(id: String, name: String, parentId: String, order: Int): Result<Unit> = runCatching {
    val j = JSONObject().put("id", id).put("name", name).put("parent_id", parentId).put("order", order)
    ApiClient.post("/api/org", j, Prefs.token)
    // The response is ignored.
    Unit
}
