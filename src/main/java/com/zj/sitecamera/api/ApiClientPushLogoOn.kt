/*
 * Posts only the logo on/off flag to the watermark endpoint and returns the raw response text, or
 * any thrown error, as a Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs

import org.json.JSONObject

internal fun pushLogoOnRequest(on: Boolean): Result<String> = runCatching {
    val j = JSONObject().put("logo_on", on)
    ApiClient.post("/api/watermark", j, Prefs.token)
}
