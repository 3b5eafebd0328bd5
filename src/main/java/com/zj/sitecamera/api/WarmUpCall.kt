/*
 * Probes for the fastest route, silently discarding any failure.
 */
package com.zj.sitecamera.api

/** 预热：探测最快线路，失败忽略 */
internal suspend fun warmUpCall() {
    runCatching { ApiClient.probeFastest() }
}
