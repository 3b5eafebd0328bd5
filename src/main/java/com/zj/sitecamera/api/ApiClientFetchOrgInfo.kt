/*
 * Fetches /api/org/info on the IO dispatcher and returns its org nodes and members as a pair; a
 * missing array gives an empty list, and any failure gives a failed Result.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.fetchOrgInfoWork(): Result<Pair<List<ApiClient.OrgNode>, List<ApiClient.Member>>> = withContext(Dispatchers.IO) {
    kotlin.runCatching {
        val j = JSONObject(get("/api/org/info"))
        val orgs = j.optJSONArray("orgs") ?: JSONArray()
        val nodes = (0 until orgs.length()).map { val o = orgs.getJSONObject(it); ApiClient.OrgNode(o.optString("id"), o.optString("name"), o.optString("parent_id"), o.optInt("order")) }
        val ms = j.optJSONArray("members") ?: JSONArray()
        // Every member starts with false and 0 for its last two fields.
        val members = (0 until ms.length()).map { val o = ms.getJSONObject(it); ApiClient.Member(o.optString("phone"), o.optString("name"), o.optString("role"), o.optString("org_id"), false, 0) }
        nodes to members
    }
}
