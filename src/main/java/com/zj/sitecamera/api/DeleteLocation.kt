/*
 * Deletes one location and returns any exception as a failed Result.
 */
package com.zj.sitecamera.api

import java.net.URLEncoder

/** 删除地点。 */
suspend fun deleteLocationWork(id: String): Result<Unit> = runCatching {
    ApiClient.delete("/api/locations?id=${URLEncoder.encode(id, "UTF-8")}")
}
