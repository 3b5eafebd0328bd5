/*
 * Binds path, body and token so one request can be replayed against any entry base, joined by
 * plain concatenation.
 */
package com.zj.sitecamera.api

import org.json.JSONObject

/** 对给定入口地址发一次请求：base + path。 */
internal class PostOnceRequest(
    private val path: String,
    private val body: JSONObject,
    private val token: String,
) : (String) -> String {
    override fun invoke(b: String): String = ApiClient.postOnce(b + path, body, token)
}
