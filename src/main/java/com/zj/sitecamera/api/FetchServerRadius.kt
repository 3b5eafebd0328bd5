/*
 * Reads default_radius from the server settings, with 0 when absent; failures give a failed
 * Result.
 */
package com.zj.sitecamera.api

import org.json.JSONObject

/** 读服务端系统设置中的默认半径 default_radius，缺省为 0。 */
internal suspend fun fetchServerRadiusRequest(): Result<Int> = runCatching {
    JSONObject(ApiClient.get("/api/settings")).optInt("default_radius", 0)
}
