/*
 * Looks up an invite code on the server on the IO dispatcher and maps the JSON reply into an
 * InviteInfo inside a Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.api.ApiClient.InviteInfo
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 邀请码预览 */
suspend fun ApiClient.lookupInviteRequest(code: String): Result<InviteInfo> = withContext(Dispatchers.IO) {
    // Network or JSON parsing failures become a failed Result instead of being thrown to the
    // caller.
    runCatching {
        // Trimmed and URL-encoded so pasted whitespace or symbols cannot break the query string.
        val j = JSONObject(get("/api/invite/lookup?code=${URLEncoder.encode(code.trim(), "UTF-8")}"))
        // Missing fields become empty strings, except code, which falls back to the untrimmed
        // argument.
        InviteInfo(
            code = j.optString("code", code),
            team = j.optString("team"),
            node = j.optString("node"),
            orgPath = j.optString("org_path"),
            expiresAt = j.optString("expires_at"),
        )
    }
}
