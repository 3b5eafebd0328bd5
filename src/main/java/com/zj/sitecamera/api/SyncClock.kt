/*
 * Returns the server-minus-local offset in milliseconds from one timed GET, run inside
 * ApiClient.withFailover, which supplies the base URL.
 */
package com.zj.sitecamera.api

// 技术备忘：读服务器 /api/version 响应的 Date 头，按请求往返的中点估算本机时钟与服务器的偏差；
// 请求失败或缺少 Date 头时报错。
internal fun syncClockRequest(): Result<Long> = runCatching {
    var t0 = 0L
    var t1 = 0L
    val serverMs = ApiClient.withFailover { base ->
        t0 = System.currentTimeMillis()
        val conn = (java.net.URL("$base/api/version").openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
            setRequestProperty("Cache-Control", "no-cache") // 不取缓存的响应，Date 头才是当前时间
        }
        try {
            val code = conn.responseCode
            // Non-2xx statuses throw before t1 is set.
            if (code !in 200..299) throw java.io.IOException("HTTP $code")
            t1 = System.currentTimeMillis()
            ApiClient.httpDateToMs(conn.getHeaderField("Date")).takeIf { it > 0 }
                ?: throw java.io.IOException("响应缺少 Date 头")
        } finally {
            conn.disconnect()
        }
    }
    // For example, t0=1000, t1=1400 and serverMs=91200 give a midpoint of 1200 and raw 90000.
    val raw = serverMs - (t0 + t1) / 2 // 往返中点对齐服务器读表瞬间（对称单程延迟假设）
    // So an offset of 90000 is kept, while 59999 or -59999 returns 0.
    if (kotlin.math.abs(raw) < 60_000) 0L else raw // 偏差不足一分钟按 0 处理
}
