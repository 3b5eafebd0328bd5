package com.zj.sitecamera.api

import java.net.URLEncoder

import org.json.JSONObject

/**
 * 查询目录 [id] 的影响范围：
 * 名称、子目录个数 + 波及的项目数。
 */
suspend fun checkDirImpact(id: String): Result<ApiClient.DirImpact> = runCatching {
    // The id is URL-encoded, and missing JSON fields read as "" or 0 instead of throwing.
    val j = JSONObject(ApiClient.get("/api/dirs?id=${URLEncoder.encode(id, "UTF-8")}&impact=1"))
    ApiClient.DirImpact(
        j.optString("name"), j.optInt("sub_dirs"), j.optInt("affected_sites")
    )
}
