/*
 * Shares /api/settings with saveSettingsRequest but parses the reply.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

// 说明：设置 member_cross_team 开关，成功时返回写入的值。
internal fun setMemberCrossTeamRequest(enabled: Boolean): Result<Boolean> = runCatching {
    // 说明：只发这一项；响应里带 error 时按失败处理。
    val j = JSONObject().put("member_cross_team", enabled)
    val resp = JSONObject(ApiClient.post("/api/settings", j, Prefs.token))
    if (resp.has("error")) throw RuntimeException(resp.optString("error"))
    // Returns the requested value, not one read back from the reply.
    enabled
}
