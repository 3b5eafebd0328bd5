/*
 * Returns the server's version name, or an empty string on any failure.
 */
package com.zj.sitecamera.api

import org.json.JSONObject

/** 取服务端版本名；取不到返空串。 */
internal suspend fun fetchServerVersionRequest(): String = runCatching {
    JSONObject(ApiClient.get("/api/version")).optString("name")
}.getOrDefault("")
