/*
 * Sends one base paired with its probed latency to the shared channel.
 */
package com.zj.sitecamera.api

import kotlinx.coroutines.channels.Channel

/**
 * 探测单个入口的延迟并塞进结果 channel。
 */
internal suspend fun probeFastestSend(ch: Channel<Pair<String, Long>>, b: String) {
    ch.send(b to ApiClient.probeBaseHard(b))
}
