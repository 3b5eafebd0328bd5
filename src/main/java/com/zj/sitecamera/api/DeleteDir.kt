/*
 * Deletes one directory through ApiClient and returns any thrown exception as a failed Result.
 */
package com.zj.sitecamera.api

import java.net.URLEncoder

/**
 * 删除目录 [id]。
 */
suspend fun deleteDirWork(id: String): Result<Unit> = runCatching {
    ApiClient.delete("/api/dirs?id=${URLEncoder.encode(id, "UTF-8")}")
}
