/*
 * Downloads logo bytes off the main thread, returning null on any failure.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

suspend fun downloadLogoRequest(ref: String): ByteArray? = withContext(Dispatchers.IO) {
    try {
        // Blank references skip the request; others are URL-encoded into the path.
        if (ref.isBlank()) null else ApiClient.getBytes("/api/logo/${URLEncoder.encode(ref, "UTF-8")}")
    } catch (e: Exception) { null }
}
