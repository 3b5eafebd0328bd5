/*
 * Runs two update lookups in parallel on the IO dispatcher and returns whichever results are
 * non-null, in the order server first, then Git.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 两条取路并发拉更新信息。返回 (update, 耗时 ms) 列表，恒非 null。
 * 某路抛错则该槽为 null、被滤掉。
 */
suspend fun ApiClient.fetchUpdateBothSources(): List<Pair<ApiClient.AppUpdate, Long>> = coroutineScope {
    val jobs =
        listOf(
            async(Dispatchers.IO) { fetchUpdateFromServer() },
            async(Dispatchers.IO) {
                val t0 = System.currentTimeMillis()
                // runCatching turns any Git failure into null, so this slot is dropped rather than
                // failing the whole scope.
                val u = runCatching { ApiClient.fetchVersionFromGit() }.getOrNull()
                // Only the Git call is timed, so a start at 1000 and an end at 1350 give 350 ms.
                if (u != null) u to (System.currentTimeMillis() - t0) else null
            },
        )
    // The result can hold zero, one or two entries.
    jobs.awaitAll().filterNotNull()
}
