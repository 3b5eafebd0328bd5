/*
 * Returns the first result with non-negative latency, logging each earlier failure.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.channels.Channel

/**
 * 取最快有效结果：逐个 receive 等结果，首个成功即返回；都失败返回 null。
 */
internal suspend fun probeFastestHit(
    list: List<String>,
    ch: Channel<Pair<String, Long>>,
    failed: MutableList<String>,
): Pair<String, Long>? {
    // Waits for one result per base in list.
    repeat(list.size) {
        val (base, ms) = ch.receive()
        if (ms >= 0) return base to ms
        failed.add("$base=失败")
    }
    return null
}
