/*
 * Queries the version endpoint, builds an AppUpdate from its JSON and pairs it with elapsed
 * milliseconds; any exception yields null.
 */
package com.zj.sitecamera.api

import org.json.JSONObject

/** 查询更新源，返回（成功源结果, 耗时ms）；失败返回 null */
fun ApiClient.fetchUpdateFromServer(): Pair<ApiClient.AppUpdate, Long>? {
    val t0 = System.currentTimeMillis()
    val r = runCatching {
        // 查询该源，单独计时
        val body = ApiClient.get("/api/version")
        val j = JSONObject(body)
        ApiClient.AppUpdate(
            code = j.optInt("code"),
            name = j.optString("name"),
            notes = j.optString("notes"),
            file = j.optString("file"),
            url = j.optString("url")
        )
    }.getOrNull()
    // Measured after the attempt, so the time covers both request and parsing.
    val dt = System.currentTimeMillis() - t0
    return r?.let { it to dt }
}
