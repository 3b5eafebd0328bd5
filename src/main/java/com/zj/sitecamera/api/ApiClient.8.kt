package com.zj.sitecamera.api

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 更新链接与探测、下载的辅助函数。
 * - [updateUrls]：更新链接候选顺序 = 后端 url → 按 [bases] 拼接的链接 → 按版本号拼接的 gitApkUrl
 * - [probeOne]：对单个链接发一个小 Range GET 测延迟；不可用(异常/非 2xx)返回 null
 */
object ApiClient {

    /**
     * 更新链接候选顺序：
     *  1) 后端下发的 [u.url]（若是 http 链接）
     *  2) 按 [bases] 顺序拼接的 "<base>/apk/<文件名>"
     *  3) 按版本号（name 为空时由文件名反推）拼接的 gitApkUrl
     * 去重保序。
     */
    fun updateUrls(u: AppUpdate): List<String> {
        val out = mutableListOf<String>()
        // 1) 后端下发的链接
        u.url.trim().takeIf { it.startsWith("http", true) }?.let { out.add(it) }
        val file = u.file.substringAfterLast('/')
        if (file.isNotBlank()) {
            // 2) 按 bases 顺序拼接
            out.addAll(bases().map { "$it/apk/$file" })
            // 3) 按版本号拼接
            val ver = u.name.trim().ifBlank { file.removePrefix("sitecamera-").removeSuffix(".apk") }
            if (ver.isNotBlank()) {
                out.add(gitApkUrl(ver))
            }
        }
        // 去重保序
        return out.distinct()
    }

    /** 对单个 URL 用一个小 Range GET 测可用性与延迟（ms）；不可用(异常/非 2xx)返回 null */
    private fun probeOne(url: String, timeoutMs: Int = 3500): Long? {
        val start = System.nanoTime()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("Range", "bytes=0-1023")
                setRequestProperty("Cache-Control", "no-cache")
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                // 诊断：记录哪个源返回了什么状态码
                Log.e("SiteCameraNet", "更新源不可用 $url -> HTTP $code")
                return null
            }
            // 读掉一点确保连通（丢弃，仅测延迟）
            conn.inputStream.use { it.read(ByteArray(1024)) }
            val ms = (System.nanoTime() - start) / 1_000_000
            Log.e("SiteCameraNet", "更新源可用 $url ${ms}ms")
            ms
        } catch (e: Exception) {
            Log.e("SiteCameraNet", "更新源不可用 $url -> ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 并发测 [urls] 各自延迟，返回可用链接（按延迟升序）。全部不可用则返回空。
     */
    private suspend fun rankByLatency(urls: List<String>): List<String> = coroutineScope {
        urls.map { u -> async { u to probeOne(u) } }
            .awaitAll()
            .mapNotNull { (u, ms) -> ms?.let { u to it } }
            .sortedBy { it.second }
            .map { it.first }
    }

    /**
     * 把候选更新链接按可用性+延迟排序（最快在前），未测通的链接保序排在后面。
     * - > 1 条时并发测延迟排序；仅 1 条直接返回。
     */
    internal suspend fun rankedUpdateUrls(u: AppUpdate): List<String> {
        val urls = updateUrls(u)
        if (urls.size <= 1) return urls
        val ranked = rankByLatency(urls)
        // 有可用结果才采用，全不可用时保留原序
        return if (ranked.isNotEmpty()) ranked + urls.filterNot { it in ranked } else urls
    }

    /**
     * 下载更新安装包并校验（在 IO 线程执行）：
     *  1) 候选源按 [rankedUpdateUrls] 排序；
     *  2) 顺序依次请求各源，每个源由 [fetchOne] 负责 .part 续传、重试与 zip 校验；
     *  3) 第一个成功的源胜出；全部失败时以 [ApiException] 汇总每个源的失败原因。
     *  返回包含已下载 APK File 的 Result。
     */
    suspend fun downloadApk(
        context: Context,
        u: AppUpdate,
        onProgress: (percent: Int, bytesDownloaded: Long, bytesTotal: Long) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val urls = rankedUpdateUrls(u)
            if (urls.isEmpty()) throw ApiException(9000, "UPDATE_NO_URL")
            val dir = File(context.filesDir, "updates").apply { mkdirs() }
            val fname = u.file.substringAfterLast('/').ifBlank { "sitecamera-update.apk" }
            val errors = ArrayList<String>(urls.size)
            val host = { url: String -> url.substringAfter("://").substringBefore("/") }
            for (url in urls) {                                    // 顺序逐源尝试
                try {
                    return@runCatching fetchOne(url, dir, fname, onProgress)  // .part 续传 + zip 校验
                } catch (e: Exception) {
                    Log.e("SiteCameraNet", "下载失败 ${host(url)} -> ${e.javaClass.simpleName}: ${e.message}")
                    errors.add("${host(url)}: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            throw ApiException(9001, "UPDATE_EXHAUSTED: " + errors.joinToString(" ; "))
        }
    }

    /**
     * 单源下载 + 校验（.part 续传 + 失败重试 + zip 校验）。成功返回安装包 File。
     * 续传：服务器支持 Range 时，沿上次落盘的 .part 接着下；不支持则回退整包。
     * 重试：最多尝试 3 次，全失败才抛出最后一次的异常。
     */
    internal fun fetchOne(
        url: String,
        dir: File,
        fname: String,
        onProgress: (Int, Long, Long) -> Unit,
    ): File {
        val out = File(dir, fname)
        val part = File(dir, "$fname.part")
        val attempts = 3
        var lastErr: Exception? = null
        repeat(attempts) {
            try {
                var existing = if (part.exists()) part.length() else 0L   // 续传起点（已落盘字节）
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 4_000                          // 4s 连接超时
                    readTimeout = 30_000                            // 30s 单次读取超时
                    instanceFollowRedirects = true
                    if (existing > 0) setRequestProperty("Range", "bytes=$existing-")   // 续传
                }
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                val rangeSupported = (code == 206)
                val remaining = conn.contentLengthLong              // 本次需下的 = 总 - 已有
                val total = if (rangeSupported) existing + remaining else remaining   // 合并大小

                if (!rangeSupported) { existing = 0L }              // 不支持续传 → 整包从头
                var done = existing
                // 把连接下来的数据写入 .part（续传 append / 重头 truncate），流式写入、内存恒定
                FileOutputStream(part, rangeSupported && existing > 0).use { sink ->
                    conn.inputStream.use { ins ->
                        val buf = ByteArray(65_536)
                        var last = -1
                        while (true) {
                            val n = ins.read(buf)
                            if (n <= 0) break
                            sink.write(buf, 0, n)
                            done += n
                            if (total <= 0) onProgress(-1, done, 0)
                            else {
                                val pct = ((done * 100) / total).toInt().coerceIn(0, 100)
                                if (pct != last) { last = pct; onProgress(pct, done, total) }
                            }
                        }
                    }
                }
                // 完整性：若知道总大小，已下字节须相等
                val finalSize = done
                if (total > 0 && finalSize != total) throw IOException("下载不完整（$finalSize/$total 字节）")
                if (finalSize <= 0L) throw IOException("下载内容为空")
                // zip 校验：APK 是 zip(PK..)；不对多半是被网关拦截返回的错误页
                if (!isZip(part)) throw IOException("安装包内容异常（可能被网络网关拦截）")
                if (out.exists()) out.delete()
                if (!part.renameTo(out)) throw IOException("保存安装包失败")
                onProgress(100, finalSize, if (total > 0) total else finalSize)
                return out
            } catch (e: Exception) {
                lastErr = e
                // .part 保留，下一次尝试沿用它续传
            }
        }
        // 全部重试失败：删除 .part 后抛出最后一次的异常
        if (part.exists()) part.delete()
        throw lastErr!!
    }

    /** 检查 zip 魔数前两字节 "PK" */
    private fun isZip(f: File): Boolean {
        if (!f.exists() || f.length() < 4) return false
        return try {
            val b = ByteArray(4)
            f.inputStream().use { if (it.read(b) != 4) return false }
            b[0] == 0x50.toByte() && b[1] == 0x4B.toByte()
        } catch (_: Exception) { false }
    }

    class ApiException(val code: Int, val body: String) : RuntimeException(extractMsg(code, body))
}
