/*
 * Loads a photo bitmap through fetchDirect first, then through /api/photo/file on each address
 * from bases() in turn, returning the first decoded bitmap or null.
 */
package com.zj.sitecamera.api

import android.graphics.Bitmap
import com.zj.sitecamera.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

internal suspend fun ApiClient.fetchPhotoBitmapRequest(rel: String, maxSize: Int): Bitmap? = withContext(Dispatchers.IO) {
    // 先试直连，失败再走 /api/photo/file 中转
    fetchDirect(ApiClient.directView, rel, maxSize, 6000, 20000)?.let { return@withContext it }
    val enc = URLEncoder.encode(rel, "UTF-8")
    val tok = Prefs.token
    for (b in bases()) {
        try {
            // 兜住一切异常，失败就换下一个地址
            val bytes = httpBytes("$b/api/photo/file?f=$enc&w=1600&token=$tok", 8000, 20000) ?: continue
            val bm = decodeSampled(bytes, maxSize)
            // Bytes that fail to decode also fall through to the next address.
            if (bm != null) return@withContext bm
        } catch (_: Exception) { /* 换下一个节点 */ }
    }
    null
}
