/*
 * Reports reachability as a Boolean: any exception from probing yields false.
 */
package com.zj.sitecamera.api

/** 探测入口地址是否可达：选最快入口，能返回结果即算通。 */
internal suspend fun probeEntry(): Boolean = runCatching {
    ApiClient.probeFastest()
    true
}.getOrDefault(false)
