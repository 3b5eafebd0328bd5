package com.zj.sitecamera.api

import java.net.URLEncoder

/** 删除问题点。 */
suspend fun deleteIssue(id: String): Result<Unit> = runCatching {
    // The id is URL-encoded, so reserved characters cannot split the query.
    ApiClient.delete("/api/issues?id=${URLEncoder.encode(id, "UTF-8")}")
}
