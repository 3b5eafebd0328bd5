package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun rankByLatency(urls: List<String>): List<String> = coroutineScope {
    // Duplicates are probed once and probes run in parallel. URLs whose probe returned null are
    // dropped, and the rest are ordered fastest first.
    urls.distinct()
        .map { u -> async(Dispatchers.IO) { u to ApiClient.probeOne(u) } }
        .awaitAll()
        .filter { it.second != null }
        .sortedBy { it.second }
        .map { it.first }
}
