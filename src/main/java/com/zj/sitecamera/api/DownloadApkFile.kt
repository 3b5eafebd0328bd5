package com.zj.sitecamera.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 按排序后的地址依次尝试下载，首个成功即返回；全部失败时返回最后一个错误。
 */
suspend fun downloadApk(
    update: ApiClient.AppUpdate,
    context: Context,
    onProgress: (Int, Long, Long) -> Unit,
): Result<File> = withContext(Dispatchers.IO) {
    runCatching {
        val urls = ApiClient.rankedUpdateUrls(update)
        if (urls.isEmpty()) throw RuntimeException("服务端未提供更新包")
        // Takes the last path segment of update.file, so "a/b/app.apk" gives "app.apk"; a blank
        // segment falls back to update.apk.
        val fileName = update.file.substringAfterLast('/').ifBlank { "update.apk" }
        val dir = context.getExternalFilesDir("update") ?: throw RuntimeException("无可用存储")
        dir.mkdirs()
        // Removes any leftover file of that name before the first URL is tried.
        File(dir, fileName).takeIf { it.exists() }?.delete()

        var lastError: Exception? = null
        for (url in urls) {
            try {
                val file = ApiClient.fetchOne(url, dir, fileName, onProgress)
                return@runCatching file
            } catch (e: Exception) { lastError = e }
        }
        throw lastError ?: RuntimeException("下载失败")
    }
}
