/*
 * Posts the code and minutes, then maps the JSON reply to InviteCountdown.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

// 说明：为邀请码设置倒计时（按分钟），响应解析为 InviteCountdown；缺少 code 时沿用传入的邀请码。
internal fun setInviteCountdownRequest(code: String, minutes: Int): Result<ApiClient.InviteCountdown> = runCatching {
    val j = JSONObject().put("code", code).put("minutes", minutes)
    // A reply that is not JSON throws here, failing the Result.
    val r = JSONObject(ApiClient.post("/api/invite/countdown", j, Prefs.token))
    // A missing remain_ms defaults to 0.
    ApiClient.InviteCountdown(r.optString("code", code), r.optLong("remain_ms", 0), r.optString("expire_text"))
}
