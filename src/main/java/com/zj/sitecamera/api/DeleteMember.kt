package com.zj.sitecamera.api

import java.net.URLEncoder

/** 按手机号删除成员。 */
suspend fun deleteMember(phone: String): Result<Unit> = runCatching {
    // Encoding keeps a leading + in the phone from decoding as a space.
    ApiClient.delete("/api/members?phone=${URLEncoder.encode(phone, "UTF-8")}")
}
