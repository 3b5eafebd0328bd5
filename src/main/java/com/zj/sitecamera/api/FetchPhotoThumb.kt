/*
 * Loads a thumbnail bitmap by trying the cached direct link first, then each server base in turn;
 * it returns the first image that decodes, or null if none does.
 */
package com.zj.sitecamera.api

import android.graphics.Bitmap
import com.zj.sitecamera.data.Prefs
import java.net.URLEncoder

/** 直连缓存命中则直连取；否则依次走各服务端 /api/photo/thumb 取缩略图。 */
internal suspend fun fetchPhotoThumbRequest(rel: String, maxSize: Int): Bitmap? {
    ApiClient.fetchDirect(ApiClient.directThumb, rel, maxSize, 6000, 15000)?.let { return it }
    val f = URLEncoder.encode(rel, "UTF-8"); val tk = Prefs.token
    for (b in ApiClient.bases()) {
        // Any exception on one base skips to the next one.
        try {
            val bytes = ApiClient.httpBytes("$b/api/photo/thumb?f=$f&s=$maxSize&token=$tk", 6000, 15000) ?: continue
            ApiClient.decodeSampled(bytes, maxSize)?.let { return it }
        } catch (_: Exception) { }
    }
    return null
}
