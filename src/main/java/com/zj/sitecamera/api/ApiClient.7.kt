package com.zj.sitecamera.api

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

object ApiClient {

    @Volatile private var activeIdx = 0
    /** 最近一次探测选出的入口类型；空串表示未探测或不可达。 */
    @Volatile private var entryKind = ""

    /** 探测专用线程池（守护线程）。 */
    private val probePool: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "sc-probe").apply { isDaemon = true }
    }

    /**
     * SupervisorJob keeps one failing probe from cancelling the others still running.
     */
    private val probeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun fetchServerVersion(): String = withContext(Dispatchers.IO) {
        val ver = ok(api<String>("/api/version").msg, "获取版本号失败")
        if (ver.isBlank()) throw IOException("服务器未返回版本号")
        ver
    }

    /** 测量一次往返延迟（ms）。 */
    suspend fun ping(): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            val t0 = System.currentTimeMillis()
            // The tc value makes each ping URL distinct.
            ok(api<String>("/api/version?tc=$t0").msg, "Ping 失败")
            System.currentTimeMillis() - t0
        }
    }

    /** 预热连接；失败静默。 */
    suspend fun warmUp() {
        withContext(Dispatchers.IO) {
            runCatching { ping() }
        }
    }

    /** 做一次入口探测，返回当前是否有可达入口（不缓存）。 */
    suspend fun probeEntry(): Boolean = withContext(Dispatchers.IO) {
        // A successful probe still updates activeIdx and entryKind.
        runCatching { probeFastest() }.isSuccess
    }

    /**
     * 对候选地址逐个独立探测（每个最多 3s）并取首包时间，
     * 首个可达的入口即被采用；均不可达或整体超时才判定失败。
     */
    @Throws(IOException::class)
    private suspend fun probeFastest(): Pair<String, Long> {
        val list = bases()
        if (list.isEmpty()) throw IOException("没有可用地址")
        val t0 = System.currentTimeMillis()
        // Unlimited capacity means probes that finish after this call has returned can still send
        // without suspending, because their jobs in probeScope outlive the wait.
        val resultChannel = Channel<Pair<String, Long>>(Channel.UNLIMITED)
        list.forEach { base -> probeScope.launch { resultChannel.send(base to probeBaseHard(base)) } }
        val failures = mutableListOf<String>()
        // Waits for the first success or until every base has reported a failure, all within 3 s.
        // If every base fails, found stays null, so it is handled like a timeout.
        val hit = withTimeoutOrNull(3000L) {
            var found: Pair<String, Long>? = null
            while (found == null && failures.size < list.size) {
                val r = resultChannel.receive()
                // A negative time is the -1 that probeBaseHard returns on timeout, exception or
                // non-2xx.
                if (r.second >= 0) found = r else failures.add(r.first)
            }
            found
        }
        if (hit == null) {
            entryKind = ""
            Log.e(
                "SiteCameraNet",
                "入口探测全部不可用/超时（${System.currentTimeMillis() - t0}ms）：$failures",
            )
            throw IOException("入口不可达：$failures")
        }
        // indexOf returns the first match, so duplicate bases always select the earliest slot.
        val pick = list.indexOf(hit.first)
        if (pick >= 0) activeIdx = pick
        entryKind = entryKindOf(hit.first)
        Log.e(
            "SiteCameraNet",
            "入口探测 → 采用 ${hit.first}（首包 ${hit.second}ms，判定耗时 ${System.currentTimeMillis() - t0}ms）" +
                if (failures.isNotEmpty()) "；失败入口：${failures}" else "",
        )
        return hit
    }

    /** 在独立线程中探测单个地址，最多等 3s；超时或异常返回 -1。 */
    private fun probeBaseHard(base: String): Long {
        val f = probePool.submit<Long> { probeBase(base) }
        // The connect and read timeouts of 2.5 s each could add up to 5 s, so this get enforces a
        // 3 s ceiling. cancel(true) interrupts the pool thread.
        return try { f.get(3000, TimeUnit.MILLISECONDS) }
        catch (_: TimeoutException) { f.cancel(true); Log.e("SiteCameraNet", "探测硬超时 $base -> 3000ms 未返回"); -1L }
        catch (e: Exception) { Log.e("SiteCameraNet", "探测异常 $base -> ${e.javaClass.simpleName}: ${e.message}"); -1L }
    }

    /** 单一地址探测：命中 HTTP 2xx 返回首包耗时(ms)，否则 -1。 */
    private fun probeBase(base: String): Long {
        val t0 = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        return try {
            val c = (URL("$base/api/version").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 2500; readTimeout = 2500
                setRequestProperty("Cache-Control", "no-cache")
            }
            conn = c
            val code = c.responseCode
            // Only the status line is awaited and the body is never read, so the time measured is
            // the time to the first response.
            if (code in 200..299) System.currentTimeMillis() - t0 else -1L
        } catch (e: Exception) { Log.e("SiteCameraNet", "探测失败 $base -> ${e.javaClass.simpleName}: ${e.message}"); -1L }
        finally { conn?.disconnect() }
    }

    suspend fun syncClock(): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            // Saved bases replace baseUrls only when there are any, so an empty store keeps the
            // current list.
            val saved = savedBases(); if (saved.isNotEmpty()) baseUrls = saved
            val resp = api<Map<String, Long>>("/api/now").data
                ?: throw IOException("未获取时钟")
            // Only the first value of the map is returned, and its key is not checked.
            ok(resp, "获取时钟失败").values.firstOrNull()
                ?: throw IOException("未获取时钟")
        }
    }

    /** 解析 HTTP 日期（RFC 1123 格式），为空或失败返回 0。 */
    private fun httpDateToMs(v: String?): Long {
        if (v.isNullOrBlank()) return 0L
        return try {
            // Locale.US makes English day and month names parse whatever the device locale is. A
            // new formatter is created on each call.
            java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US)
                .parse(v)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    // ─── 版本更新检查 ──────────

    /**
     * 从两路更新源拉取版本信息，取 code 更大者；两源均失败才报错。
     */
    suspend fun fetchUpdate(): Result<AppUpdate> = withContext(Dispatchers.IO) {
        runCatching {
            // If the codes are equal, maxByOrNull keeps the first element, which is the CF source
            // because of the list order below. An empty list falls through to the throw.
            fetchUpdateBothSources().maxByOrNull { it.first.code }?.first
                ?: throw IOException("更新地址全部不可达")
        }
    }

    /**
     * 并发拉取两路版本信息，返回成功且含下载地址的更新（附接收时刻）。
     * 单路失败只记日志，不抛出。
     */
    private suspend fun fetchUpdateBothSources(): List<Pair<AppUpdate, Long>> = coroutineScope {
        val cf = async {
            runCatching {
                val r = api<AppUpdate>("/api/update-version").data
                    ?: throw IOException("获取更新信息失败")
                ok(r, "获取更新信息失败")
            }.onFailure { Log.e("SiteCameraNet", "CF 版本源不可用 -> ${it.message}") }
                .getOrNull()?.let { u -> if (u.url.isNotBlank()) u to System.currentTimeMillis() else null }
        }
        val git = async {
            fetchVersionFromGit()?.let { u -> if (u.url.isNotBlank()) u to System.currentTimeMillis() else null }
        }
        listOfNotNull(cf.await(), git.await())
    }

    /** Gitee 镜像版本源 URL。 */
    private fun gitVersionUrl() =
        "https://gitee.com/example-user/camer/raw/master/app-version.json"

    /** 由版本号拼出 Git 源 APK 直链。 */
    private fun gitApkUrl(ver: String) =
        "https://gitee.com/example-user/camer/releases/download/v$ver/sitecamera-$ver.apk"

    /**
     * 从 Gitee 镜像拉取版本信息（app-version.json）；不可用时返回 null。
     */
    private fun fetchVersionFromGit(): AppUpdate? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(gitVersionUrl()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
                instanceFollowRedirects = true
                setRequestProperty("Cache-Control", "no-cache")
            }
            if (conn.responseCode in 200..299) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(body)
                val parsed = AppUpdate(
                    code = j.optInt("code"),
                    name = j.optString("name"),
                    notes = j.optString("notes"),
                    file = j.optString("file"),
                    url = j.optString("url"),
                )
                Log.e("SiteCameraNet", "Git 版本源可用：code=${parsed.code} name=${parsed.name}")
                parsed
            } else {
                Log.e("SiteCameraNet", "Git 版本源不可用 -> HTTP ${conn.responseCode}")
                null
            }
        } catch (e: Exception) {
            Log.e("SiteCameraNet", "Git 版本源不可用 -> ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally { conn?.disconnect() }
    }

}
