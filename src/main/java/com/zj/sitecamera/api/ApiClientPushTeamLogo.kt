/*
 * Posts the team logo settings to the same watermark endpoint used for the on/off flag, returning
 * the response text or any thrown error as a Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs

import org.json.JSONObject

internal fun pushTeamLogoRequest(logo: String, alpha: Int, size: Int, on: Boolean): Result<String> = runCatching {
    // Out-of-range values are clamped before sending: an alpha of 5 goes out as 10, and a size of
    // 200 goes out as 160.
    val j = JSONObject().put("logo", logo).put("logo_alpha", alpha.coerceIn(10, 100)).put("logo_size", size.coerceIn(24, 160)).put("logo_on", on)
    ApiClient.post("/api/watermark", j, Prefs.token)
}
