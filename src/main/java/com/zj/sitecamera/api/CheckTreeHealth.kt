package com.zj.sitecamera.api

import org.json.JSONObject

/**
 * 整树一致性校验：
 * 返回是否正常、目录/组织问题列表及目录数、组织数、未分组项目数。
 */
@Suppress("detekt:CyclomaticComplexMethod", "detekt:NestedScopeFunctions")
suspend fun checkTreeHealth(): Result<ApiClient.TreeHealth> = runCatching {
    // Malformed JSON or a request error becomes a failed Result.
    val j = JSONObject(ApiClient.get("/api/dirs?validate=1"))
    // A missing or null array gives an empty list instead of failing.
    fun arr(k: String): List<String> {
        val a = j.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }
    // A missing count reads as 0 and a missing ok as false.
    ApiClient.TreeHealth(
        ok = j.optBoolean("ok"),
        dirProblems = arr("dir_problems"),
        orgProblems = arr("org_problems"),
        dirCount = j.optInt("dir_count"),
        orgCount = j.optInt("org_count"),
        ungroupedSites = j.optInt("ungrouped_sites"),
    )
}
