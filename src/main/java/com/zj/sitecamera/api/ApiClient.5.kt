package com.zj.sitecamera.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zj.sitecamera.data.Prefs
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    /**
     * This is read without locking by the URL builders, so writes must be visible across threads.
     */
    @Volatile private var activeIdx = 0

    private var appVersion: String = ""

    /** 非 2xx 响应 → ApiException；消息由 extractMsg 从 code/body 生成 */
    class ApiException(val code: Int, val body: String) :
        RuntimeException(extractMsg(code, body))

    /** 单次 POST JSON；token 为 null 时不带 X-Token */
    internal fun postOnce(url: String, body: JSONObject, token: String?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (token != null) conn.setRequestProperty("X-Token", token)
        /**
         * X-App-Version is sent only when a non-blank version has been set.
         */
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return read(conn)
    }

    internal fun get(path: String): String =
        withFailover { base -> getOnce("$base$path") }

    /** 按路径拿二进制，主线路失败自动切换线路 */
    internal fun getBytes(path: String): ByteArray =
        withFailover { base -> getBytesOnce("$base$path") }

    /** GET 拿二进制（不走 failover，单次）—— 调用方应优先用 withFailover 包裹 */
    internal fun getBytesOnce(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.setRequestProperty("X-Token", Prefs.token)
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        val code = conn.responseCode
        // Only the status code is kept here; the error body is never read.
        if (code !in 200..299) throw ApiException(code, "")
        return conn.inputStream.use { it.readBytes() }
    }

    internal fun delete(path: String): String =
        withFailover { base -> requestOnce("$base$path", "DELETE") }

    internal fun requestOnce(url: String, method: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.setRequestProperty("X-Token", Prefs.token)
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        return read(conn)
    }

    internal fun getOnce(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.setRequestProperty("X-Token", Prefs.token)
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        return read(conn)
    }

    /** 读响应 body：成功返文本；失败抛 ApiException */
    internal fun read(conn: HttpURLConnection): String {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // The error stream may be null, which gives an empty body instead of an exception.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) throw ApiException(code, body)
        return body
    }

    private fun JSONObject.jsonStringList(key: String): List<String> {
        val arr = optJSONArray(key) ?: return emptyList()
        // Blank entries are dropped, and a missing key gives an empty list.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    internal fun JSONObject.issueFrom() = Issue(
        optString("id"), optString("title"), optString("content"),
        jsonStringList("images"), optBoolean("pinned"), optBoolean("fixed"),
        optString("created_at"), optString("updated_at")
    )

    /**
     * 拉取问题列表。
     *
     * 错误不抛，统一返回 [Result]，UI 层只需 fold。
     */
    suspend fun fetchIssues(): Result<List<Issue>> =
        withContext(Dispatchers.IO) {
            // Any exception, including ApiException, becomes Result.failure.
            kotlin.runCatching {
                val text = withFailover { base -> getOnce("$base/api/issue/list") }
                // A missing "data" array yields an empty list rather than a failure.
                val data = JSONObject(text).optJSONArray("data") ?: JSONArray()
                (0 until data.length()).map { data.getJSONObject(it).issueFrom() }
            }
        }

    /** 保存问题。错误返回 Result.failure。 */
    suspend fun saveIssue(iss: Issue): Result<Issue> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            val body = JSONObject().apply {
                // A blank id is left out of the body. A non-numeric id is sent as 0.
                if (iss.id.isNotBlank()) put("id", iss.id.toLongOrNull() ?: 0L)
                put("title", iss.title)
                put("content", iss.content)
                put("images", JSONArray(iss.images))
                put("pinned", iss.pinned)
                put("fixed", iss.fixed)
            }
            val text = withFailover { base -> postOnce("$base/api/issue/save", body, Prefs.token) }
            JSONObject(text).issueFrom()
        }
    }

    /** 删除问题 */
    suspend fun deleteIssue(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            // A non-numeric id is sent as id=0.
            delete("/api/issue/delete?id=${id.toLongOrNull() ?: 0}")
            Unit
        }
    }

    /** 上传一张问题图片，返回服务端文件名。失败 → Result.failure。 */
    suspend fun uploadIssueImage(bytes: ByteArray, filename: String): Result<String> =
        withContext(Dispatchers.IO) {
            kotlin.runCatching {
                // The boundary is built inside the lambda, so each failover attempt gets a fresh
                // one.
                val text = withFailover { base ->
                    // multipart/form-data，单个 file 字段
                    val boundary = "----SiteCamera${System.currentTimeMillis()}"
                    val conn = URL("$base/api/issue/upload_image").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 8000
                    conn.readTimeout = 20000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    conn.setRequestProperty("X-Token", Prefs.token)
                    if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
                    // The body is the part header, the raw bytes, then the closing delimiter with
                    // its trailing "--".
                    conn.outputStream.use { out ->
                        out.write(("--$boundary\r\n" +
                            "Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n" +
                            "Content-Type: image/jpeg\r\n\r\n").toByteArray(Charsets.UTF_8))
                        out.write(bytes)
                        out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    }
                    read(conn)
                }
                org.json.JSONObject(text).optString("filename")
            }
        }

    /** 问题图片在当前活动线路上的完整 URL */
    fun issueImageUrl(file: String): String {
        val list = bases()
        // The index is clamped, so it stays valid if bases() returned fewer entries.
        return "${list[activeIdx.coerceIn(0, list.lastIndex)]}/api/issue/img?f=${java.net.URLEncoder.encode(file, "UTF-8")}"
    }

    /** 服务端时间字符串 → 简短显示 */
    fun fmtServerTime(s: String): String {
        if (s.isBlank()) return ""
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss"
        )
        // Patterns are tried in order. parse(String) need not consume the whole input, so a
        // trailing zone may be ignored by the first pattern.
        for (p in patterns) {
            try {
                val fmt = java.text.SimpleDateFormat(p, java.util.Locale.CHINA)
                val d = fmt.parse(s) ?: continue
                return java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(d)
            } catch (_: Throwable) {}
        }
        // Fallback when no pattern parses: keep the first 16 characters and show 'T' as a space.
        return s.take(16).replace("T", " ")
    }

    /**
     * 某张照片（按相对路径）在当前活动线路上的完整 URL。
     * token 走 query。
     */
    fun photoFileUrl(rel: String): String =
        "${bases()[activeIdx.coerceIn(0, bases().lastIndex)]}/api/photo/file?f=${java.net.URLEncoder.encode(rel, "UTF-8")}&token=${Prefs.token}"

    /** HTTP 拉 + connect/read 超时（毫秒）；失败或空内容返 null */
    internal fun httpBytes(url: String, connMs: Int, readMs: Int): ByteArray? = try {
        val c = java.net.URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = connMs
        c.readTimeout = readMs
        c.requestMethod = "GET"
        // No token header is sent. Only status 200 counts as success, an empty body becomes null,
        // and any exception returns null.
        if (c.responseCode == 200) c.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() }
        else { c.disconnect(); null }
    } catch (_: Exception) { null }

    /** 按原始 JPEG bytes + 最长边上限采样解码位图（大图内存保护） */
    internal fun decodeSampled(data: ByteArray, target: Int): Bitmap? {
        // The first pass only reads the dimensions into o and allocates no pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        val w = o.outWidth; val h = o.outHeight
        val longEdge = maxOf(w, h)
        var s = 1
        // Doubles the sample size while the halved long edge still reaches target, so the result
        // is never under target. For example, a 4000 px edge with target 1000 gives s=4 and
        // decodes at 1000 px.
        while (longEdge / (s * 2) >= target) s *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = s }
        return BitmapFactory.decodeByteArray(data, 0, data.size, o2)
    }

}
