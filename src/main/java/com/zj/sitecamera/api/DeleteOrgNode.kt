/*
 * Deletes one org node and returns any failure inside Result.
 */
package com.zj.sitecamera.api

import java.net.URLEncoder

/** 删除组织节点。 */
suspend fun deleteOrgNodeWork(id: String): Result<Unit> = runCatching {
    // URL-encoding the id keeps characters such as & or = from breaking the query string.
    ApiClient.delete("/api/org?id=${URLEncoder.encode(id, "UTF-8")}")
}
