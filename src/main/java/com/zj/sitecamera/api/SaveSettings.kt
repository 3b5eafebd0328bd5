/*
 * Sends a partial settings update, wrapping any exception in a failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject

// 说明：更新站点设置，只发要改的字段：为 null 的 member_photo_scope /
// member_photo_delete_scope 不发送。
internal fun saveSettingsRequest(memberPhotoScope: String?, memberPhotoDeleteScope: String?): Result<Unit> = runCatching {
    val j = JSONObject().apply {
        if (memberPhotoScope != null) put("member_photo_scope", memberPhotoScope)
        if (memberPhotoDeleteScope != null) put("member_photo_delete_scope", memberPhotoDeleteScope)
    }
    // With both arguments null, the posted object is empty.
    ApiClient.post("/api/settings", j, Prefs.token)
    // The response body is not checked, unlike in setMemberCrossTeamRequest.
    Unit
}
