/*
 * Acts as the app's single HTTP client object. It resolves one server base address from saved
 * preferences and runs requests through withFailover, which records the working base in activeIdx
 * and its address type in entryKind. Most endpoints are wrapped as suspend functions that move
 * blocking work onto Dispatchers.IO and usually return Result. A photo upload asks the server for
 * an upload token, posts the bytes as a multipart form to the storage host, then commits the
 * record. Probing, image fetching and decoding, and an update pipeline round it out; the pipeline
 * ranks APK URLs by latency and downloads them with a resumable .part file and a zip check.
 */
package com.zj.sitecamera.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.zj.sitecamera.data.LocationEntity
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.WmTemplate
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * The exception message comes from extractMsg, so callers that show e.message see the server's
     * "error" text when the body carries one, and "HTTP <code>" otherwise; code and body stay
     * available for checks such as isAuthError.
     */
    class ApiException(val code: Int, val body: String) : RuntimeException(extractMsg(code, body))
    /**
     * A body that is not a JSON object throws inside runCatching and yields "". A missing or blank
     * "error" key also yields "". Either way ifBlank then substitutes "HTTP 500" for code 500.
     */
    private fun extractMsg(code: Int, body: String): String =
        runCatching { JSONObject(body).optString("error") }.getOrDefault("").ifBlank { "HTTP $code" }

    private const val TAG = "SiteCameraNet"

    /**
     * Always returns a one-element list. The element is empty when normalizeBase rejects the
     * configured or default address.
     */
    internal fun bases(): List<String> {
        // 单一服务器地址：取配置的云端地址，未配置时用默认地址。
        val cloud = Prefs.cloudUrl.ifBlank { ApiConfig.BASE_URL }.trimEnd(*charArrayOf())
        return listOf(normalizeBase(cloud))
    }

    // 服务器地址的收口校验：去首尾空白；局域网地址直接作废。
    private fun normalizeBase(raw: String): String {
        val s = raw.trim().trimEnd(*charArrayOf())
        // An empty or LAN address becomes "" instead of an exception, so the one-element list from
        // bases() can hold an empty string.
        if (s.isEmpty() || isLanUrl(s)) return ""
        val out = Regex("").replace(s, "").trimEnd(*charArrayOf())
        return out.ifBlank { "" }
    }

    // localhost、127.*、10.*、192.168.*、172.16–31.* 视为局域网地址
    internal fun isLanUrl(u: String): Boolean {
        val host = Regex("^https?://([^/:]+)").find(u)?.groupValues?.get(1)?.lowercase(Locale.ROOT) ?: return false
        if (host == "localhost" || host.startsWith("127.")) return true
        val parts = host.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 || (parts[0] == 192 && parts[1] == 168) || (parts[0] == 172 && parts[1] in 16..31)
    }

    private const val GIT_REPO = ""
    private const val GIT_BRANCH = "master"
    /**
     * Singleton object, so the one appVersion value is shared by every caller in the process.
     */
    // 本 APK 版本号。
    var appVersion: String = ""
    // 当前生效的 base 索引：先走通的那个一直用，全局静默自动切换，不逐接口重试
    @Volatile private var activeIdx = 0
    // 当前生效的地址类型（由 entryKindOf 按生效地址判定）。
    @Volatile var entryKind: String = ""
        /**
         * The private setter leaves writes to this object alone. withFailover sets entryKind after
         * a successful call, and probeFastest sets it after a hit or resets it to "" when no entry
         * answers.
         */
        private set

    internal fun entryKindOf(base: String): String {
        if (isLanUrl(base)) return ""
        val hostPort = Regex("^https?://([^/]+)").find(base)?.groupValues?.get(1) ?: return ""
        // 去掉端口；IPv6 字面量保留方括号
        val host = if (hostPort.startsWith("[")) hostPort.substringBefore(']') + "]" else hostPort.substringBefore(':')
        if (host.startsWith("[")) return ""
        if (Regex("").matches(host)) return ""
        return ""
    }

    // 图片缩略图/查看图的直链缓存
    internal val directThumb = ConcurrentHashMap<String, String>()
    internal val directView = ConcurrentHashMap<String, String>()

    // 地址测速用的线程池与协程作用域
    private val probePool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "sc-probe").apply { isDaemon = true } }
    /**
     * probeFastest launches one coroutine per base here. SupervisorJob stops a failing probe from
     * cancelling its siblings. The scope is not tied to the caller, so probes still running when
     * the probe window closes finish in the background, and their results go into a channel nobody
     * reads.
     */
    private val probeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 鉴权失败（401）专判。 */
    fun isAuthError(e: Throwable): Boolean = e is ApiException && e.code == 401

    // ---- 通用请求（全局 failover）----
    internal fun <T> withFailover(block: (base: String) -> T): T {
        // Only IOException moves on to the next base. ApiException is a RuntimeException and
        // escapes on the first attempt, so an HTTP error from a reachable server never causes a
        // switch. With the single entry bases() returns, the loop makes one attempt.
        val list = bases(); if (list.isEmpty()) throw IOException("没有可用地址")
        // coerceIn keeps a stale index valid if the list shrank since it was stored. For example,
        // an index of 3 with two bases becomes 1.
        val start = activeIdx.coerceIn(0, list.size - 1)
        var lastErr: IOException? = null
        for (off in list.indices) {
            // The walk starts at the remembered base and wraps around. With three bases and start
            // 2, the order is 2, 0, 1.
            val i = (start + off) % list.size
            // Storing the index on success makes later URL builders such as issueImageUrl and
            // photoFileUrl point at the same base that just worked.
            try { val r = block(list[i]); activeIdx = i; entryKind = entryKindOf(list[i]); Log.e(TAG, list[i]); return r }
            catch (e: IOException) { Log.e(TAG, "${list[i]} -> ${e.javaClass.simpleName}: ${e.message}"); lastErr = e }
        }
        // This line is reached only after every attempt threw IOException, so lastErr is normally
        // set and the fallback only satisfies the non-null type.
        throw lastErr ?: IOException("")
    }

    /**
     * login runs the blocking request on Dispatchers.IO, so it can be called from the main thread.
     * Most suspend functions below follow the same pattern.
     */
    suspend fun login(phone: String, password: String): LoginResult = withContext(Dispatchers.IO) { loginRequest(phone, password) }

    suspend fun register(phone: String, password: String, invite: String, name: String): LoginResult =
        withContext(Dispatchers.IO) { registerRequest(phone, password, invite, name) }

    /** 凭邀请码加入/切换团队。 */
    suspend fun joinTeam(invite: String, name: String): Result<String> =
        withContext(Dispatchers.IO) { joinTeamRequest(invite, name) }


    /** 邀请码反查团队。 */
    suspend fun lookupInvite(code: String): Result<InviteInfo> = withContext(Dispatchers.IO) { lookupInviteRequest(code) }

    suspend fun fetchServerRadius(): Result<Int> = withContext(Dispatchers.IO) { fetchServerRadiusRequest() }

    suspend fun fetchSettings(): Result<AppSettings> = withContext(Dispatchers.IO) { fetchSettingsRequest() }

    suspend fun saveSettings(memberPhotoScope: String? = null, memberPhotoDeleteScope: String? = null): Result<Unit> =
        withContext(Dispatchers.IO) { saveSettingsRequest(memberPhotoScope, memberPhotoDeleteScope) }


    // ---- 打卡地点 ----
    suspend fun fetchLocations(allSites: Boolean = false): Result<List<LocationEntity>> =
        withContext(Dispatchers.IO) { fetchLocationsRequest(allSites) }

    /** 下载团队 logo。 */
    suspend fun downloadLogo(ref: String): ByteArray? = withContext(Dispatchers.IO) { downloadLogoRequest(ref) }

    /**
     * The order of this list is the order of the choices. Every value in it has its own label in
     * roleLabel.
     */
    val ROLE_CHOICES = listOf("company", "dept", "team", "member", "admin")

    suspend fun uploadPhoto(
        bytes: ByteArray, filename: String, place: String, code: String,
        lng: Double?, lat: Double?, address: String, taken: String,
        marked: Boolean, dirId: String, takenMs: Long,
    ): Unit = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO and returns Unit, so failures reach the caller as exceptions
        // rather than as a Result.
        uploadPhotoIo(bytes, filename, place, code, lng, lat, address, taken, marked, dirId, takenMs)
    }

    // 把异常压成一句短的“原因”：DNS 失败、连接超时、连不上、401/403 给人话；其余给去掉换行的消息（无消息时用类名），超过 80 字截断。
    internal fun toBrief(t: Throwable): String {
        // When the message is null, the class name is used instead, and newlines are flattened so
        // the reason fits on one line.
        var msg = (t.message ?: t.javaClass.simpleName).trim().replace("\n", " ")
        // Branches are checked top to bottom. The network exception types win first, then any
        // message containing "401" or "403" anywhere. For example, ApiException(401, "") has the
        // message "HTTP 401" and maps to the auth label.
        msg = when {
            t is UnknownHostException -> "连不上服务器/对象存储（DNS 失败）"
            t is SocketTimeoutException -> "连接超时"
            t is ConnectException -> "连不上服务器（服务未启动或地址不通）"
            msg.contains("401") -> "401 鉴权失败（令牌/密钥可能失效）"
            msg.contains("403") -> "403 无权限"
            // Only messages that matched nothing above are truncated. A 100-character message
            // becomes its first 80 characters plus an ellipsis, while a long message containing
            // "403" still becomes the short 403 label.
            msg.length > 80 -> msg.take(80) + "…"
            else -> msg
        }
        return msg
    }

    // 上报一条告警到云端；best-effort，本身失败不抛给调用方。
    internal fun reportAlert(stage: String, reason: String, place: String, filename: String) {
        // runCatching swallows network failures. post itself returns error bodies as text instead
        // of throwing, so neither kind of failure reaches the upload path that calls this.
        runCatching {
            post("/api/alert", JSONObject().apply {
                put("stage", stage); put("reason", reason); put("place", place); put("filename", filename)
            }, Prefs.token)
        }
    }

    // 上报一张此前失败的照片已补传成功。
    fun reportRecovered(place: String, filename: String) =
        reportAlert("photo_recovered", "云端补传成功（此前上报过失败）", place, filename)

    // 直传对象存储：向服务端取上传凭证 → 表单直传七牛 → 登记入账。成功返回 true；拿不到凭证返回 false；
    // 直传或登记失败抛异常。
    internal fun tryUploadToOss(
        bytes: ByteArray, filename: String, place: String, code: String,
        lng: Double?, lat: Double?, address: String, taken: String,
        marked: Boolean, dirId: String, takenMs: Long,
    ): Boolean {
        // A null token ends the attempt here before any bytes are sent, and the result is false.
        val tok = fetchUploadToken(filename, place, code, lng, lat, address, taken, marked, dirId, takenMs)
            ?: return false
        // The storage post must finish before the commit. If uploadToQiniu throws, commitPhoto
        // never runs, so no record points at a missing object.
        uploadToQiniu(tok.uploadHost, tok.uptoken, tok.key, bytes, filename)
        // The committed size is the byte count of the array that was posted, and the key is the
        // one the token response returned.
        commitPhoto(tok.key, place, code, lng, lat, address, taken, marked, dirId, bytes.size.toLong(), takenMs)
        return true
    }

    // 向服务端换上传凭证。不传文件本身，只传扩展名与水印信息。凭证为空或 403 时返回 null；各地址都失败则抛出最后一个异常。
    private fun fetchUploadToken(
        filename: String, place: String, code: String, lng: Double?, lat: Double?, address: String,
        taken: String, marked: Boolean, dirId: String, takenMs: Long,
    ): UploadToken? {
        // "a.png" gives "png", "noext" gives the default "jpg", and "a." gives "" which ifEmpty
        // turns into "jpg". A leading dot is added when the request is built.
        val ext = filename.substringAfterLast('.', "jpg").ifEmpty { "jpg" }
        val req = JSONObject().apply {
            put("place", place); put("dir_id", dirId); put("taken", taken); put("taken_ms", takenMs)
            // lng and lat are left out of the request entirely when unknown, rather than sent as
            // null.
            put("code", code); if (lng != null) put("lng", lng); if (lat != null) put("lat", lat)
            put("address", address); put("ext", ".$ext"); put("marked", marked)
        }
        var last: Exception? = null
        // Each base gets one direct postOnce call, without withFailover, so this loop supplies the
        // retry across bases itself.
        for (base in bases()) { // 依次尝试各服务地址
            try {
                // postOnce sends the token as X-Token and throws ApiException on any non-2xx
                // status, which the catches below sort.
                val resp = postOnce("$base/api/photo/upload-token", req, Prefs.token)
                // 凭证为空 → 返回 null
                val body = JSONObject(resp)
                val uptoken = body.optString("uptoken")
                // A 2xx response without an uptoken means there is no direct-upload route, and the
                // caller gets null instead of an error.
                if (uptoken.isEmpty()) return null
                return UploadToken(body.optString("key"), uptoken, body.optString("upload_host"), body.optString("bucket"))
            } catch (e: ApiException) {
                // 403 is a permission answer from a reachable server, so it stops the loop at once
                // rather than trying the next base.
                if (e.code == 403) return null   // 无权限：不再尝试其他地址
                last = e
            } catch (e: Exception) { last = e }                   // 其他失败：换下一地址重试
        }
        // last is set only when every base failed with something other than 403. With an empty
        // list, null is returned instead.
        if (last != null) throw last                              // 全部失败 → 抛出最后一个异常
        return null
    }

    // 把字节以 multipart 表单直传七牛，字段依次为 token、key、file。
    private fun uploadToQiniu(host: String, uptoken: String, key: String, bytes: ByteArray, filename: String) {
        // The boundary includes the current millisecond time. Each part below starts with "--"
        // plus the boundary, and the body ends with the boundary followed by "--".
        val boundary = "----qiniu${System.currentTimeMillis()}"
        val crlf = "\r\n"
        // A connect timeout of 8 s and a read timeout of 60 s leave room for large photo bodies on
        // slow links.
        val conn = (URL(host).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 60_000; doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // use closes the output stream before read(conn) asks for the response code, which
        // completes the request body.
        conn.outputStream.use { os ->
            fun field(name: String, value: String) {
                os.write("--$boundary$crlf".toByteArray()); os.write("Content-Disposition: form-data; name=\"$name\"$crlf$crlf".toByteArray())
                os.write(value.toByteArray()); os.write(crlf.toByteArray())
            }
            // The token and key parts are written before the file part. The file part carries the
            // original filename and an octet-stream type.
            field("token", uptoken); field("key", key)
            os.write("--$boundary$crlf".toByteArray())
            os.write("Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"$crlf".toByteArray())
            os.write("Content-Type: application/octet-stream$crlf$crlf".toByteArray())
            os.write(bytes); os.write(crlf.toByteArray())
            os.write("--$boundary--$crlf".toByteArray())
        }
        // read throws ApiException on a non-2xx status. JSONObject then throws if a 2xx body is
        // not JSON, so either case makes the upload fail.
        val resp = read(conn)
        JSONObject(resp)
    }

    // 直传成功后向服务端登记这张照片（size 为字节数）
    private fun commitPhoto(
        key: String, place: String, code: String, lng: Double?, lat: Double?, address: String,
        taken: String, marked: Boolean, dirId: String, size: Long, takenMs: Long,
    ) {
        // The commit body repeats the watermark fields sent for the token, plus the object key and
        // byte size. It does not include the file extension.
        val req = JSONObject().apply {
            put("key", key); put("place", place); put("dir_id", dirId); put("taken", taken); put("taken_ms", takenMs)
            put("code", code); if (lng != null) put("lng", lng); if (lat != null) put("lat", lat)
            put("address", address); put("marked", marked); put("size", size)
        }
        // Goes through post, so it uses the Authorization Bearer header and withFailover, unlike
        // the postOnce call that fetched the token.
        post("/api/photo/commit", req, Prefs.token)
    }

    /**
     * Several role strings share the team-leader label. Any role not listed, including an empty
     * one, falls back to the generic member label.
     */
    fun roleLabel(role: String) = when (role) {
        "admin" -> "管理员"; "company" -> "公司领导"; "dept" -> "部门负责人"
        "team", "area", "leader_area", "leader_team", "leader" -> "区域（团队）负责人"
        "member" -> "巡检员"
        else -> "团队成员"
    }

    // —— 组织与成员后台 ——
    suspend fun fetchMembers(): Result<List<Member>> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            // get throws ApiException on a non-2xx status and JSONArray throws on a non-array
            // body. runCatching turns both into Result.failure.
            val arr = JSONArray(get("/api/members"))
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // optString and optInt turn missing keys into "" and 0, so a sparse member record
                // still produces a Member rather than failing the whole list.
                ApiClient.Member(o.optString("phone"), o.optString("name"), o.optString("role"), o.optString("org_id"),
                    o.optBoolean("disabled"), o.optInt("photo_count"), o.optString("app_version"), o.optString("last_seen"),
                    o.optInt("scope_dirs"), o.optInt("scope_sites"), o.optString("scope_top"))
            }
        }
    }

    /**
     * 创建成员：提交手机号、姓名、密码、角色与所属组织。
     */
    suspend fun createMember(phone: String, name: String, password: String, role: String, orgId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("phone", phone).put("name", name)
                    .put("password", password).put("role", role).put("org_id", orgId)
                // This call uses post, so a non-2xx reply comes back as text and the Result still
                // succeeds. Only network or failover errors make it fail.
                ApiClient.post("/api/member/create", body, Prefs.token)
                Unit
            }
        }

    suspend fun updateMember(phone: String, name: String, role: String, orgId: String, password: String, disabled: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            updateMemberCall(phone, name, role, orgId, password, disabled)
        }

    /** 按手机号删除成员。 */
    suspend fun deleteMember(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The phone is URL-encoded for the query string, so a '+' becomes "%2B" and a space
            // becomes "+".
            ApiClient.delete("/api/members?phone=${URLEncoder.encode(phone, "UTF-8")}")
            Unit
        }
    }

    suspend fun fetchOrg(): Result<List<OrgNode>> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            // Missing "parent_id" values become "", and missing "order" values become 0 in each
            // OrgNode.
            val arr = JSONArray(get("/api/org"))
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                ApiClient.OrgNode(o.optString("id"), o.optString("name"), o.optString("parent_id"), o.optInt("order"))
            }
        }
    }

    // ════════════════════════════════════════════════════════
    //  业务 API（在协程里调用，自动切到 IO 线程）
    // ════════════════════════════════════════════════════════

    // ── 组织机构/团队 ───────────────────────────────────────
    suspend fun fetchOrgInfo(): Result<Pair<List<OrgNode>, List<Member>>> =
        withContext(Dispatchers.IO) { fetchOrgInfoWork() }

    suspend fun saveOrgNode(id: String, name: String, parentId: String, order: Int): Result<Unit> =
        withContext(Dispatchers.IO) { saveOrgNodeWork(id, name, parentId, order) }

    suspend fun deleteOrgNode(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteOrgNodeWork(id) }

    suspend fun saveLocation(id: String, name: String, lng: Double, lat: Double, address: String, radius: Int, remark: String, dirId: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) { saveLocationWork(id, name, lng, lat, address, radius, remark, dirId) }

    // ── 文件夹/目录 ─────────────────────────────────────
    suspend fun fetchDirs(): Result<List<DirNode>> =
        withContext(Dispatchers.IO) { fetchDirsWork() }

    suspend fun saveDir(id: String, name: String, parentId: String, order: Int): Result<Unit> =
        withContext(Dispatchers.IO) { saveDirWork(id, name, parentId, order) }

    suspend fun deleteDir(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteDirWork(id) }

    suspend fun deleteLocation(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteLocationWork(id) }

    // ── 云端照片 ────────────────────────────────────────────
    suspend fun fetchPhotos(place: String = "", from: String = "", to: String = "", deleted: Boolean = false, marked: Boolean = false): Result<List<CloudPhoto>> =
        withContext(Dispatchers.IO) { fetchPhotosWork(place, from, to, deleted, marked) }

    suspend fun photoMark(id: String, marked: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) { photoMarkWork(id, marked) }

    suspend fun photoMove(ids: List<String>, locId: String): Result<Unit> =
        withContext(Dispatchers.IO) { photoMoveWork(ids, locId) }


    /** 删除照片。 */
    suspend fun photoDelete(ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Calls postOnce inside withFailover, so a non-2xx reply throws ApiException and
            // becomes Result.failure. The ids go out as a JSON array under "ids".
            ApiClient.withFailover { b -> ApiClient.postOnce("$b/api/photo/delete", JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } }), Prefs.token) }
            Unit
        }
    }

    /** 恢复照片。 */
    suspend fun photoRestore(ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Same request shape as photoDelete, sent to the restore endpoint, so a rejected
            // restore also surfaces as Result.failure.
            ApiClient.withFailover { b -> ApiClient.postOnce("$b/api/photo/restore", JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } }), Prefs.token) }
            Unit
        }
    }

    suspend fun setMemberCrossTeam(enabled: Boolean): Result<Boolean> = withContext(Dispatchers.IO) {
        setMemberCrossTeamRequest(enabled)
    }

    /** 存储健康状态 */
    suspend fun fetchStorageStatus(): Result<StorageStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val r = ApiClient.get("/api/storage/status")
            val j = JSONObject(r)
            // The fallback values here match StorageStatus's own defaults, so a missing key reads
            // the same as a default-built status.
            ApiClient.StorageStatus(
                mode = j.optString("mode", "local"),
                ossEnabled = j.optBoolean("oss_enabled", false),
                bucket = j.optString("bucket"),
                ossDomain = j.optString("oss_domain"),
                serverOnline = j.optBoolean("server_online", true),
                ossOnline = j.optBoolean("oss_online", false),
                cloudBytes = j.optLong("cloud_bytes", 0),
                cloudCount = j.optInt("cloud_count", 0),
                localBytes = j.optLong("local_bytes", 0),
                localCount = j.optInt("local_count", 0),
                pendingCount = j.optInt("pending_count", 0),
                diskBytes = j.optLong("disk_bytes", 0),
                totalBytes = j.optLong("total_bytes", 0),
                totalCount = j.optInt("total_count", 0),
            )
        }
    }

    suspend fun fetchLocStats(): Result<CloudStats> = withContext(Dispatchers.IO) {
        runCatching {
            val o = JSONObject(ApiClient.get("/api/locstats"))
            // Arguments are positional: photo count, total size and location count come from the
            // body. Member, marked and recycle counts are fixed at 0, followed by the fingerprint
            // and dir count. Ungrouped count and max depth are 0, and the last two are view and
            // delete scope with defaults "team" and "own".
            ApiClient.CloudStats(
                o.optInt("photo_count", 0), o.optLong("total_size", 0),
                o.optInt("location_count"), 0, 0, 0, o.optString("hier_fingerprint"),
                o.optInt("dir_count"), 0, 0,
                o.optString("view_scope", "team"),
                o.optString("delete_scope", "own"),
            )
        }
    }

    /** 拉服务端统计 */
    suspend fun fetchStats(): Result<CloudStats> = withContext(Dispatchers.IO) {
        runCatching {
            val r = ApiClient.get("/api/stats")
            val j = JSONObject(r)
            // Named arguments leave viewScope and deleteScope at their data-class defaults "team"
            // and "own", because this endpoint's keys are not read for them.
            ApiClient.CloudStats(
                photoCount = j.optInt("photo_count"),
                totalSize = j.optLong("total_size"),
                locationCount = j.optInt("location_count"),
                memberCount = j.optInt("member_count"),
                markedCount = j.optInt("marked_count"),
                recycleCount = j.optInt("recycle_count"),
                hierFingerprint = j.optString("hier_fingerprint"),
                dirCount = j.optInt("dir_count"),
                ungroupedCount = j.optInt("ungrouped_count"),
                maxDepth = j.optInt("max_depth")
            )
        }
    }

    /**
     * 整树一致性校验：
     * 返回是否正常、目录/组织问题列表及目录数、组织数、未分组项目数。
     */
    @Suppress("detekt:CyclomaticComplexMethod", "detekt:NestedScopeFunctions")
    suspend fun checkTreeHealth(): Result<TreeHealth> = withContext(Dispatchers.IO) {
        runCatching {
            val j = JSONObject(ApiClient.get("/api/dirs?validate=1"))
            // A missing or non-array key gives an empty list, so an absent problem list reads the
            // same as no problems.
            fun arr(k: String): List<String> {
                val a = j.optJSONArray(k) ?: return emptyList()
                return (0 until a.length()).map { a.getString(it) }
            }
            ApiClient.TreeHealth(
                ok = j.optBoolean("ok"),
                dirProblems = arr("dir_problems"),
                orgProblems = arr("org_problems"),
                dirCount = j.optInt("dir_count"),
                orgCount = j.optInt("org_count"),
                ungroupedSites = j.optInt("ungrouped_sites"),
            )
        }
    }

    /**
     * 查询目录 [id] 的影响范围：
     * 名称、子目录个数 + 波及的项目数。
     */
    suspend fun checkDirImpact(id: String): Result<DirImpact> = withContext(Dispatchers.IO) {
        runCatching {
            // The id is URL-encoded before it is placed ahead of the "&impact=1" flag.
            val j = JSONObject(ApiClient.get("/api/dirs?id=${URLEncoder.encode(id, "UTF-8")}&impact=1"))
            ApiClient.DirImpact(
                j.optString("name"), j.optInt("sub_dirs"), j.optInt("affected_sites")
            )
        }
    }

    /** 拉团队邀请码列表 */
    suspend fun fetchTeamInvites(): Result<List<TeamInvite>> = withContext(Dispatchers.IO) {
        runCatching {
            val r = ApiClient.get("/api/invites")
            val arr = JSONArray(r)
            val list = mutableListOf<ApiClient.TeamInvite>()
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                val team = j.optString("team")
                val code = j.optString("code")
                // Entries without a team name or a code are dropped instead of shown as blank
                // invites.
                if (team.isBlank() || code.isBlank()) continue
                list.add(ApiClient.TeamInvite(
                    team = team,
                    code = code,
                    orgId = j.optString("org_id"),
                    orgPath = j.optString("org_path"),
                    auto = j.optBoolean("auto", false),
                    remainMs = when {
                        // optLong falls back to -1 when remain_ms exists but is not a number. For
                        // example, {"expires":"x"} with no remain_ms gives 0, and a body with
                        // neither key gives -1.
                        j.has("remain_ms") -> j.optLong("remain_ms", -1)
                        j.optString("expires").isNotBlank() -> 0L  // 有 expires 但无 remain_ms
                        else -> -1L
                    },
                    expireText = j.optString("expire_text"),
                    expired = j.optBoolean("expired", false)
                ))
            }
            // The list keeps server order, minus the entries skipped above.
            list
        }
    }

    suspend fun setInviteCountdown(code: String, minutes: Int): Result<InviteCountdown> =
        withContext(Dispatchers.IO) {
            setInviteCountdownRequest(code, minutes)
        }

    // ══════════════════════════════════════════════════════════════
    // 内部 HTTP
    // ══════════════════════════════════════════════════════════════

    internal fun post(path: String, body: JSONObject, token: String = ""): String =
        withFailover { base ->
            val url = URL("$base$path")
            // The token goes in an Authorization Bearer header here, while the other request
            // helpers use X-Token.
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                // With the default empty token, no Authorization header is sent.
                if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode sends the request. Any IOException from connecting or writing
            // escapes to withFailover, which may try another base.
            val code = conn.responseCode
            // Non-2xx statuses are not thrown. The error stream's text is returned, or a small
            // JSON error object when there is no error stream or it cannot be read.
            val text = try {
                if (code in 200..299) conn.inputStream.bufferedReader().readText()
                else conn.errorStream?.bufferedReader()?.readText() ?: "{\"error\":{\"message\":\"HTTP $code\"}}"
            } catch (_: Exception) { "{\"error\":{\"message\":\"HTTP $code\"}}" }
            // The connection is closed before the text is returned on both the success and error
            // paths.
            conn.disconnect()
            text
        }

    /** 单次 POST JSON；token 为 null 时不带 X-Token */
    internal fun postOnce(url: String, body: JSONObject, token: String?): String {
        // Unlike post, this makes a single attempt against a full URL, so callers wrap it in
        // withFailover or loop over bases themselves.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // A null token omits the header entirely, while an empty string still sends an empty
        // X-Token.
        if (token != null) conn.setRequestProperty("X-Token", token)
        // The app version header is sent only after appVersion has been set to a non-blank value.
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // read turns a non-2xx status into ApiException, so this function either returns a 2xx
        // body or throws.
        return read(conn)
    }

    /**
     * get is a GET through withFailover using getOnce, so X-Token and the version header are added
     * there.
     */
    internal fun get(path: String): String =
        withFailover { base -> getOnce("$base$path") }

    /** 按路径拿二进制，主线路失败自动切换线路 */
    internal fun getBytes(path: String): ByteArray =
        withFailover { base -> getBytesOnce("$base$path") }

    /** GET 拿二进制（不走 failover，单次）—— 调用方应优先用 withFailover 包裹 */
    internal fun getBytesOnce(url: String): ByteArray {
        // Reads binary content. A non-2xx status throws ApiException with an empty body, so its
        // message is just "HTTP <code>".
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.setRequestProperty("X-Token", Prefs.token)
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        val code = conn.responseCode
        // The status is checked before inputStream is touched, so an error page is never returned
        // as bytes.
        if (code !in 200..299) throw ApiException(code, "")
        return conn.inputStream.use { it.readBytes() }
    }

    /**
     * DELETE requests carry no body, which is why requestOnce only sets headers before reading.
     */
    internal fun delete(path: String): String =
        withFailover { base -> requestOnce("$base$path", "DELETE") }

    /**
     * Used for methods that need no body. The method name is passed through to HttpURLConnection
     * unchanged.
     */
    internal fun requestOnce(url: String, method: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.setRequestProperty("X-Token", Prefs.token)
        if (appVersion.isNotBlank()) conn.setRequestProperty("X-App-Version", appVersion)
        return read(conn)
    }

    /**
     * Same headers and timeouts as requestOnce, with the method fixed to GET.
     */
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
        // Reading responseCode triggers the request. The body is read from inputStream for 2xx and
        // from errorStream otherwise.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null when the server sends no body. That becomes "", and ApiException
        // then falls back to "HTTP <code>".
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The body is read before throwing, so ApiException carries the server's error text for
        // extractMsg.
        if (code !in 200..299) throw ApiException(code, body)
        return body
    }

    /**
     * A missing array gives an empty list, and blank entries inside it are removed.
     */
    private fun JSONObject.jsonStringList(key: String): List<String> {
        val arr = optJSONArray(key) ?: return emptyList()
        // optString turns non-string items into their text form, and blank items are filtered out.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * Arguments follow Issue's constructor order: id, title, content, images, pinned, fixed, then
     * created and updated times.
     */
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
    suspend fun fetchIssues(): Result<List<Issue>> = withContext(Dispatchers.IO) {
        // Each element is parsed with issueFrom, so missing fields fall back to "" and false
        // rather than failing the list.
        runCatching {
            val arr = JSONArray(ApiClient.get("/api/issues"))
            (0 until arr.length()).map { i -> arr.getJSONObject(i).issueFrom() }
        }
    }

    /** 保存问题。错误返回 Result.failure。 */
    suspend fun saveIssue(iss: Issue): Result<Issue> = withContext(Dispatchers.IO) {
        saveIssueRequest(iss)
    }

    // 说明：保存一条问题记录。id 为空白时不发送；包含标题、正文、图片列表以及置顶/已解决两个标记。
    internal fun saveIssueRequest(issue: ApiClient.Issue): Result<ApiClient.Issue> = runCatching {
        val payload = JSONObject().apply {
            // A blank id leaves the key out of the payload, rather than sending an empty id.
            if (issue.id.isNotBlank()) put("id", issue.id)
            put("title", issue.title)
            put("content", issue.content)
            put("images", JSONArray(issue.images))
            put("pinned", issue.pinned)
            put("fixed", issue.fixed)
        }
        // postOnce inside withFailover makes a rejected save throw ApiException, which runCatching
        // returns as Result.failure.
        val resp = ApiClient.withFailover { b -> ApiClient.postOnce("$b/api/issues", payload, Prefs.token) }
        // The returned Issue is parsed from the server's reply, not copied from the argument, so
        // server-set ids and times come back.
        JSONObject(resp).issueFrom()
    }

    /** 删除问题 */
    suspend fun deleteIssue(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            // The id is URL-encoded into the query. delete uses requestOnce, so a non-2xx reply
            // becomes a failure.
            ApiClient.delete("/api/issues?id=${URLEncoder.encode(id, "UTF-8")}")
            Unit
        }
    }

    /** 上传一张问题图片，返回服务端文件名。失败 → Result.failure。 */
    suspend fun uploadIssueImage(bytes: ByteArray, filename: String): Result<String> =
        withContext(Dispatchers.IO) {
            uploadIssueImageCall(filename, bytes)
        }

    /** 问题图片在当前活动线路上的完整 URL */
    fun issueImageUrl(file: String): String {
        // bases() always returns one entry, so the coerced index resolves to that entry.
        val list = bases()
        // The file name is URL-encoded. No token is added here, unlike photoFileUrl.
        return "${list[activeIdx.coerceIn(0, list.lastIndex)]}/api/issue/img?f=${URLEncoder.encode(file, "UTF-8")}"
    }

    /** 服务端时间字符串 → 简短显示 */
    fun fmtServerTime(s: String): String {
        // A blank input returns "" and skips all parsing.
        if (s.isBlank()) return ""
        // Patterns are tried in order, and the first that parses wins. Each successful parse is
        // printed as month-day hour:minute.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss"
        )
        for (p in patterns) {
            try {
                val fmt = java.text.SimpleDateFormat(p, Locale.CHINA)
                // A null parse moves on to the next pattern, and a thrown parse error is caught
                // below and does the same.
                val d = fmt.parse(s) ?: continue
                return java.text.SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d)
            } catch (_: Throwable) {}
        }
        // When no pattern parses, the first 16 characters are kept with 'T' swapped for a space,
        // which trims seconds and zone from an ISO-like string.
        return s.take(16).replace("T", " ")
    }

    /**
     * 某张照片（按相对路径）在当前活动线路上的完整 URL。
     * token 走 query。
     */
    fun photoFileUrl(rel: String): String =
        "${bases()[activeIdx.coerceIn(0, bases().lastIndex)]}/api/photo/file?f=${URLEncoder.encode(rel, "UTF-8")}&token=${Prefs.token}"

    /** HTTP 拉 + connect/read 超时（毫秒）；失败或空内容返 null */
    internal fun httpBytes(url: String, connMs: Int, readMs: Int): ByteArray? = try {
        // No auth header is sent, so this suits direct links that carry their own access.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = connMs
        c.readTimeout = readMs
        c.requestMethod = "GET"
        // Only status 200 counts as success, and a zero-length body also returns null. Any
        // exception, including a timeout, returns null.
        if (c.responseCode == 200) c.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() }
        else { c.disconnect(); null }
    } catch (_: Exception) { null }

    /** 按原始 JPEG bytes + 最长边上限采样解码位图（大图内存保护） */
    internal fun decodeSampled(data: ByteArray, target: Int): Bitmap? {
        // The first decode only fills in the dimensions. No pixels are allocated.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        val w = o.outWidth; val h = o.outHeight
        val longEdge = maxOf(w, h)
        var s = 1
        // The sample size doubles while the halved edge still reaches the target. For a 4000 px
        // edge and a target of 400, it goes 2, 4, 8 and stops before 16, giving a 500 px edge.
        while (longEdge / (s * 2) >= target) s *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = s }
        // If the bounds pass failed, the width is -1 and the sample size stays 1, so this decode
        // returns null for data it cannot read.
        return BitmapFactory.decodeByteArray(data, 0, data.size, o2)
    }


    // URL 映射命中时才发请求
    internal fun fetchDirect(
        photoUrlCache: ConcurrentHashMap<String, String>?,
        rel: String, maxSize: Int, connect: Int, read: Int
    ): Bitmap? {
        // A null map or a missing entry returns null without any network call.
        val cache = photoUrlCache ?: return null
        val url = cache[rel] ?: return null
        val raw = httpBytes(url, connect, read)
        val bmp = raw?.let { decodeSampled(it, maxSize) }
        // A failed fetch or decode removes the entry, so the next lookup returns null at once
        // instead of retrying a bad link.
        if (bmp == null) cache.remove(rel)   // 失败时清掉这条缓存
        return bmp
    }

    // ========== 协程版 ==========
    // 在 IO 线程上执行请求

    suspend fun fetchPhotoThumb(rel: String, maxSize: Int = 400): Bitmap? =
        withContext(Dispatchers.IO) { fetchPhotoThumbRequest(rel, maxSize) }

    suspend fun fetchPhotoBitmap(rel: String, maxSize: Int): Bitmap? =
        withContext(Dispatchers.IO) { fetchPhotoBitmapRequest(rel, maxSize) }

    // 登出（清掉 token + 用户信息 + 所属团队）
    fun clearLogin() {
        // Resetting the token first means any request built after this point carries an empty
        // token.
        Prefs.token = ""
        Prefs.userPhone = ""
        Prefs.userName = ""
        Prefs.userRole = ""
        Prefs.userOrgId = ""
        Prefs.teamPath = ""
        Prefs.areaName = ""
    }

    // 拉水印 logo（团队公司 logo）
    suspend fun fetchWatermark(): Result<TeamLogo> =
        withContext(Dispatchers.IO) { fetchWatermarkRequest() }

    suspend fun fetchMinePhotos(): Result<List<MinePhoto>> =
        withContext(Dispatchers.IO) { fetchMinePhotosRequest() }

    suspend fun fetchPhotoStats(days: Int = 1): Result<List<SiteStatItem>> =
        withContext(Dispatchers.IO) { fetchPhotoStatsRequest(days) }

    suspend fun fetchPhotoNames(names: List<String>): Result<List<PhotoNameInfo>> =
        withContext(Dispatchers.IO) { fetchPhotoNamesRequest(names) }

    suspend fun fetchMe(): Result<Me> =
        withContext(Dispatchers.IO) { fetchMeRequest() }

    // ========== 团队水印模板同步 ==========

    suspend fun fetchWmTemplates(): Result<WmServerState> =
        withContext(Dispatchers.IO) { fetchWmTemplatesRequest() }

    // 推模板列表
    suspend fun pushWmTemplates(
        templates: List<WmTemplate>, selected: String, addrLevels: String
    ): Result<Long> = withContext(Dispatchers.IO) {
        pushWmTemplatesRequest(templates, selected, addrLevels)
    }

    suspend fun pushTeamLogo(
        logo: String, alpha: Int, size: Int, on: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {
        pushTeamLogoRequest(logo, alpha, size, on)
    }

    suspend fun pushLogoOn(on: Boolean): Result<String> = withContext(Dispatchers.IO) {
        pushLogoOnRequest(on)
    }

    internal fun parseWmTemplate(o: JSONObject): WmTemplate {
        val fields = mutableListOf<String>()
        val arr = o.optJSONArray("fields")
        // A missing "fields" array leaves an empty list, and non-string items are added as their
        // text form.
        if (arr != null) for (i in 0 until arr.length()) fields += arr.optString(i)
        // optString's default only covers a missing key, so ifBlank also replaces
        // present-but-blank values with the same default. Parsed templates are always given kind
        // "team".
        return WmTemplate(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = "team",
            style = o.optString("style", "classic").ifBlank { "classic" },
            fields = fields,
            fontColor = o.optString("fontColor", "#FFFFFF").ifBlank { "#FFFFFF" },
            bgColor = o.optString("bgColor", "#16324F").ifBlank { "#16324F" },
            bgAlpha = o.optInt("bgAlpha", 80),
            textScale = o.optInt("textScale", 100),
            timeFmt = o.optString("timeFmt", "ymdhmsw").ifBlank { "ymdhmsw" },
            header = o.optString("header", ""),
            placeStyle = o.optString("placeStyle", "both").ifBlank { "both" }
        )
    }

    suspend fun fetchServerVersion(): String = withContext(Dispatchers.IO) {
        // Unlike most functions here, this throws instead of returning a Result, and a blank
        // version counts as a failure.
        val ver = fetchServerVersionRequest()
        if (ver.isBlank()) throw IOException("服务器未返回版本号")
        ver
    }

    /** 预热连接；失败静默。 */
    suspend fun warmUp() {
        withContext(Dispatchers.IO) {
            // runCatching discards any exception from ping, so warmUp never fails its caller.
            runCatching { ping() }
        }
    }

    /** 做一次入口探测，返回当前是否有可达入口（不缓存）。 */
    suspend fun probeEntry(): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when probeFastest finds a reachable base within the window. Its side
        // effects on activeIdx and entryKind still apply.
        runCatching { probeFastest() }.isSuccess
    }

    /**
     * 对候选地址逐个独立探测（每个最多 3s）并取首包时间，
     * 首个可达的入口即被采用；均不可达或整体超时才判定失败。
     */
    @Throws(IOException::class)
    internal suspend fun probeFastest(): Pair<String, Long> {
        // bases() never returns an empty list, so the IOException below only guards the check
        // itself.
        val list = bases()
        if (list.isEmpty()) throw IOException("没有可用地址")
        val t0 = System.currentTimeMillis()
        // An unlimited channel means send never suspends, so late probes finish even after the
        // receiver has stopped reading.
        val resultChannel = Channel<Pair<String, Long>>(Channel.UNLIMITED)
        // Each base is probed in its own coroutine in probeScope, outside the caller's scope, so
        // cancelling the caller does not stop running probes.
        list.forEach { base -> probeScope.launch { resultChannel.send(base to probeBaseHard(base)) } }
        val failures = mutableListOf<String>()
        // The wait is capped at PROBE_WINDOW milliseconds. A timeout and an "every base failed"
        // outcome both produce null.
        val hit = withTimeoutOrNull(ApiConfig.PROBE_WINDOW.toLong()) {
            var found: Pair<String, Long>? = null
            // The loop stops at the first result with a non-negative time, or once every base has
            // reported a failure.
            while (found == null && failures.size < list.size) {
                val r = resultChannel.receive()
                // A time of 0 ms still counts as success, because only -1 marks a failure.
                if (r.second >= 0) found = r else failures.add(r.first)
            }
            found
        }
        // failures lists only the bases that reported before the window closed. Bases still
        // pending at timeout are not named.
        if (hit == null) {
            entryKind = ""
            Log.e(
                TAG,
                "入口探测全部不可用/超时（${System.currentTimeMillis() - t0}ms）：$failures",
            )
            throw IOException("入口不可达：$failures")
        }
        // indexOf is defensive. hit.first always comes from list, so pick is found.
        val pick = list.indexOf(hit.first)
        if (pick >= 0) activeIdx = pick
        entryKind = entryKindOf(hit.first)
        Log.e(
            TAG,
            "入口探测 → 采用 ${hit.first}（首包 ${hit.second}ms，判定耗时 ${System.currentTimeMillis() - t0}ms）" +
                if (failures.isNotEmpty()) "；失败入口：${failures}" else "",
        )
        return hit
    }

    /** 在独立线程中探测单个地址，最多等 3s；超时或异常返回 -1。 */
    internal fun probeBaseHard(base: String): Long {
        // Runs probeBase on a pool thread and waits at most PROBE_TIMEOUT. This blocks the calling
        // IO coroutine for that time.
        val f = probePool.submit<Long> { probeBase(base) }
        // On timeout, cancel(true) interrupts the pool thread. The probe's own 2.5 s connect and
        // read timeouts also bound it.
        return try { f.get(ApiConfig.PROBE_TIMEOUT.toLong(), TimeUnit.MILLISECONDS) }
        catch (_: TimeoutException) { f.cancel(true); Log.e(TAG, "探测硬超时 $base -> ${ApiConfig.PROBE_TIMEOUT}ms 未返回"); -1L }
        catch (e: Exception) { Log.e(TAG, "探测异常 $base -> ${e.javaClass.simpleName}: ${e.message}"); -1L }
    }

    /** 单一地址探测：命中 HTTP 2xx 返回首包耗时(ms)，否则 -1。 */
    private fun probeBase(base: String): Long {
        // Timing starts before the connection opens, so the result covers DNS, connect and the
        // wait for the status line.
        val t0 = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        return try {
            // Probes the version endpoint without a token. no-cache asks intermediaries not to
            // answer from a cache.
            val c = (URL("$base/api/version").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 2500; readTimeout = 2500
                setRequestProperty("Cache-Control", "no-cache")
            }
            conn = c
            val code = c.responseCode
            // Any non-2xx status, such as a proxy error page, counts as unreachable.
            if (code in 200..299) System.currentTimeMillis() - t0 else -1L
        } catch (e: Exception) { Log.e(TAG, "探测失败 $base -> ${e.javaClass.simpleName}: ${e.message}"); -1L }
        finally { conn?.disconnect() }
    }

    suspend fun syncClock(): Result<Long> = withContext(Dispatchers.IO) {
        syncClockRequest()
    }

    /** 解析 HTTP 日期（RFC 1123 格式），为空或失败返回 0。 */
    internal fun httpDateToMs(v: String?): Long {
        // Null and blank values return 0 without parsing, so 0 means "no usable date" to callers.
        if (v.isNullOrBlank()) return 0L
        return try {
            // Locale.US keeps English day and month names parseable whatever the device locale is.
            java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                .parse(v)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    // ─── 版本更新检查 ──────────

    /**
     * 从两路更新源拉取版本信息，取 code 更大者；两源均失败才报错。
     */
    suspend fun fetchUpdate(): Result<AppUpdate> = withContext(Dispatchers.IO) {
        runCatching {
            // 拉更新源，返回（结果, 耗时ms）列表
            val results = fetchUpdateBothSources()
            // When sources answered, version code decides first. Among equal codes, negated
            // latency makes the faster source win: (code 12, 120 ms) beats (code 12, 300 ms), and
            // any code 13 beats both.
            if (results.isEmpty()) throw IOException("\u66f4\u65b0\u6e90\u5747\u4e0d\u53ef\u7528")
            // 取版本高者；同版本取耗时小者（更快的源）
            results.maxWithOrNull(compareBy({ it.first.code }, { -it.second }))?.first
                ?: throw IOException("\u66f4\u65b0\u6e90\u5747\u4e0d\u53ef\u7528")
        }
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
    internal fun fetchVersionFromGit(): AppUpdate? {
        // Held outside the try, so finally can disconnect even when opening or reading throws.
        var conn: HttpURLConnection? = null
        return try {
            // Uses 5 s timeouts and follows redirects, and sends no token.
            conn = (URL(gitVersionUrl()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
                instanceFollowRedirects = true
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Non-2xx statuses are logged and return null. JSON errors are caught below and also
            // return null.
            if (conn.responseCode in 200..299) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(body)
                // Missing keys give code 0 and empty strings. A code of 0 loses to any positive
                // code in fetchUpdate.
                val parsed = AppUpdate(
                    code = j.optInt("code"),
                    name = j.optString("name"),
                    notes = j.optString("notes"),
                    file = j.optString("file"),
                    url = j.optString("url"),
                )
                Log.e(TAG, "Git 版本源可用：code=${parsed.code} name=${parsed.name}")
                parsed
            } else {
                Log.e(TAG, "Git 版本源不可用 -> HTTP ${conn.responseCode}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Git 版本源不可用 -> ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally { conn?.disconnect() }
    }

    /**
     * 更新链接与探测、下载的辅助函数。
     * - [updateUrls]：更新链接候选顺序 = 后端 url → 按 [bases] 拼接的链接 → 按版本号拼接的 gitApkUrl
     * - [probeOne]：对单个链接发一个小 Range GET 测延迟；不可用(异常/非 2xx)返回 null
     */

    /**
     * 更新链接候选顺序：
     *  1) 后端下发的 [u.url]（若是 http 链接）
     *  2) 按 [bases] 顺序拼接的 "<base>/apk/<文件名>"
     *  3) 按版本号（name 为空时由文件名反推）拼接的 gitApkUrl
     * 去重保序。
     */
    fun updateUrls(u: AppUpdate): List<String> {
        // Candidate order matters, because rankedUpdateUrls keeps this order for links it cannot
        // rank.
        val out = mutableListOf<String>()
        // 1) 后端下发的链接
        u.url.trim().takeIf { it.startsWith("http", true) }?.let { out.add(it) }
        // Only the last path segment is used. "dl/sitecamera-2.4.apk" becomes
        // "sitecamera-2.4.apk".
        val file = u.file.substringAfterLast('/')
        if (file.isNotBlank()) {
            // 2) 按 bases 顺序拼接
            out.addAll(bases().map { "$it/apk/$file" })
            // 3) 按版本号拼接
            val ver = u.name.trim().ifBlank { file.removePrefix("sitecamera-").removeSuffix(".apk") }
            // With a blank name, "sitecamera-2.4.apk" yields "2.4". gitApkUrl then uses that value
            // in both the release tag and the file name.
            if (ver.isNotBlank()) {
                out.add(gitApkUrl(ver))
            }
        }
        // 去重保序
        return out.distinct()
    }

    /** 对单个 URL 用一个小 Range GET 测可用性与延迟（ms）；不可用(异常/非 2xx)返回 null */
    private fun probeOne(url: String, timeoutMs: Int = 3500): Long? {
        // nanoTime is monotonic, so the latency is not affected by wall-clock changes.
        val start = System.nanoTime()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                // The request is limited to the first 1 KiB, so a reachable APK host is timed
                // without downloading the whole package.
                setRequestProperty("Range", "bytes=0-1023")
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Both 200 and 206 pass, so a host that ignores Range is still accepted.
            val code = conn.responseCode
            if (code !in 200..299) {
                // 诊断：记录哪个源返回了什么状态码
                Log.e(TAG, "更新源不可用 $url -> HTTP $code")
                return null
            }
            // 读掉一点确保连通（丢弃，仅测延迟）
            conn.inputStream.use { it.read(ByteArray(1024)) }
            val ms = (System.nanoTime() - start) / 1_000_000
            Log.e(TAG, "更新源可用 $url ${ms}ms")
            ms
        } catch (e: Exception) {
            Log.e(TAG, "更新源不可用 $url -> ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 并发测 [urls] 各自延迟，返回可用链接（按延迟升序）。全部不可用则返回空。
     */
    private suspend fun rankByLatency(urls: List<String>): List<String> = coroutineScope {
        // All probes run as async children of this scope, which waits for every one. Failed links
        // are dropped, and the stable sort keeps candidate order for equal latencies.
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
        // For example, candidates A, B, C where B answers in 80 ms, A in 200 ms and C fails give
        // B, A, C.
        val urls = updateUrls(u)
        // A single candidate is returned without probing, since there is nothing to order.
        if (urls.size <= 1) return urls
        // Probing runs on the caller's dispatcher. downloadApk reaches this on Dispatchers.IO.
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
        // runCatching wraps the whole loop, so the exhausted-sources error below reaches the
        // caller as Result.failure.
        runCatching {
            val urls = rankedUpdateUrls(u)
            // 9000 and 9001 are not HTTP statuses. They only mark this function's own failures in
            // ApiException.code.
            if (urls.isEmpty()) throw ApiException(9000, "UPDATE_NO_URL")
            // Files are written under the app's private files directory, and mkdirs is harmless
            // when the directory already exists.
            val dir = File(context.filesDir, "updates").apply { mkdirs() }
            val fname = u.file.substringAfterLast('/').ifBlank { "sitecamera-update.apk" }
            val errors = ArrayList<String>(urls.size)
            // Logs and the error summary keep only the host part of each URL.
            val host = { url: String -> url.substringAfter("://").substringBefore("/") }
            for (url in urls) {                                    // 顺序逐源尝试
                try {
                    // return@runCatching ends the loop at the first source whose download and
                    // checks succeed.
                    return@runCatching fetchOne(url, dir, fname, onProgress)  // .part 续传 + zip 校验
                } catch (e: Exception) {
                    Log.e(TAG, "下载失败 ${host(url)} -> ${e.javaClass.simpleName}: ${e.message}")
                    errors.add("${host(url)}: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            // Reached only when every source threw. The message joins each host's failure with " ;
            // ".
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
        // out is the final APK path. part collects bytes across attempts and is renamed to out
        // only after validation.
        val out = File(dir, fname)
        val part = File(dir, "$fname.part")
        val attempts = 3
        var lastErr: Exception? = null
        repeat(attempts) {
            try {
                // The resume offset is re-read on each attempt, so bytes written by a failed
                // attempt are not fetched again.
                var existing = if (part.exists()) part.length() else 0L   // 续传起点（已落盘字节）
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 4_000                          // 4s 连接超时
                    readTimeout = 30_000                            // 30s 单次读取超时
                    instanceFollowRedirects = true
                    // The Range header is sent only when bytes already exist, so the first attempt
                    // is a plain GET.
                    if (existing > 0) setRequestProperty("Range", "bytes=$existing-")   // 续传
                }
                val code = conn.responseCode
                // A status outside 2xx, such as 416 for an offset past the end, throws and uses up
                // one attempt.
                if (code !in 200..299) throw IOException("HTTP $code")
                // Only 206 means the server honoured Range. A 200 reply carries the whole file
                // even if Range was sent.
                val rangeSupported = (code == 206)
                // contentLengthLong is -1 when the length is unknown, which turns progress into
                // indeterminate reports below.
                val remaining = conn.contentLengthLong              // 本次需下的 = 总 - 已有
                // For example, a 4 MB part with a 206 reply of 6 MB gives a 10 MB total, and
                // progress starts at 40%.
                val total = if (rangeSupported) existing + remaining else remaining   // 合并大小

                // Resetting existing to 0 makes the count start from zero, and opening the stream
                // in non-append mode truncates the stale part.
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
                            // With an unknown total, every chunk reports -1 percent with the
                            // running byte count.
                            if (total <= 0) onProgress(-1, done, 0)
                            else {
                                // pct is clamped to 0..100 and reported only when it changes, so a
                                // large file produces about 100 callbacks instead of one per 64
                                // KiB chunk.
                                val pct = ((done * 100) / total).toInt().coerceIn(0, 100)
                                if (pct != last) { last = pct; onProgress(pct, done, total) }
                            }
                        }
                    }
                }
                // 完整性：若知道总大小，已下字节须相等
                val finalSize = done
                // A known total must match exactly. A connection that closes early throws here,
                // keeps the part and retries with Range.
                if (total > 0 && finalSize != total) throw IOException("下载不完整（$finalSize/$total 字节）")
                // Reaching this means zero bytes arrived in total, which the zip check would also
                // reject.
                if (finalSize <= 0L) throw IOException("下载内容为空")
                // zip 校验：APK 是 zip(PK..)；不对多半是被网关拦截返回的错误页
                if (!isZip(part)) throw IOException("安装包内容异常（可能被网络网关拦截）")
                // Deleting first keeps renameTo from failing when an earlier APK with the same
                // name is still present.
                if (out.exists()) out.delete()
                if (!part.renameTo(out)) throw IOException("保存安装包失败")
                // The final callback always reports 100, using the byte count as the total when
                // the length was unknown.
                onProgress(100, finalSize, if (total > 0) total else finalSize)
                return out
            } catch (e: Exception) {
                // The part file is kept between attempts, so the next attempt resumes with Range.
                lastErr = e
                // .part 保留，下一次尝试沿用它续传
            }
        }
        // 全部重试失败：删除 .part 后抛出最后一次的异常
        if (part.exists()) part.delete()
        // repeat ran three times and each attempt caught an exception, so lastErr is set here.
        throw lastErr!!
    }

    /** 检查 zip 魔数前两字节 "PK" */
    private fun isZip(f: File): Boolean {
        // Files under four bytes are rejected before any read.
        if (!f.exists() || f.length() < 4) return false
        return try {
            val b = ByteArray(4)
            // The read must fill all four bytes, though only the first two are compared below. A
            // short read returns false.
            f.inputStream().use { if (it.read(b) != 4) return false }
            b[0] == 0x50.toByte() && b[1] == 0x4B.toByte()
        } catch (_: Exception) { false }
    }


    /**
     * code is compared numerically in fetchUpdate. name and the file's last path segment feed the
     * APK URLs in updateUrls, and url is used only when it starts with http.
     */
    data class AppUpdate(
        val code: Int,
        val name: String,
        val notes: String,
        val file: String,
        val url: String = ""
    )

    /**
     * fetchLocStats fills only some of these from the server and sets the rest to 0. fetchStats
     * leaves the scope fields at their defaults.
     */
    data class CloudStats(
        val photoCount: Int,        // 可见照片数
        val totalSize: Long,        // 占用空间
        val locationCount: Int,     // 关联地点数
        val memberCount: Int,       // 团队成员数
        val markedCount: Int,       // 标记的照片数
        val recycleCount: Int,       // 回收站照片数
        val hierFingerprint: String = "",   // 目录结构指纹
        val dirCount: Int = 0,              // 目录数
        val ungroupedCount: Int = 0,        // 未归类可见数
        val maxDepth: Int = 0,              // 目录最大深度
        val viewScope: String = "team",     // 可见范围：team 全员 / own 仅自己
        val deleteScope: String = "own"     // 删除权限：team 删全队 / own 仅删自己
    )

    // 成员图库分组/删除权限
    data class AppSettings(
        val defaultRadius: Int,
        val memberPhotoScope: String,        // team=团队全员可查组员图库 / self=仅自己
        val memberPhotoDeleteScope: String,   // team=可删全队 / own=仅删自己
        val memberCrossTeam: Boolean = false  // true=一人多队可切换团队
    )

    /**
     * thumbUrl and viewUrl default to "", so records built without them still construct.
     */
    data class CloudPhoto(
        val id: String,
        val place: String,             // locationId
        val code: String,              // localId
        val byName: String,            // by 名称
        val taken: String,             // 显示用拍摄时间
        val file: String,              // 原图相对路径 或 files 键
        val marked: Boolean,
        val deleted: Boolean,
        val size: Long,
        val by: String = "",          // by id
        val dirId: String = "",        // 归属目录
        val thumbUrl: String = "",     // 缩略图 files 键
        val viewUrl: String = ""       // 原图 files 键
    )


    /**
     * Only ok is required, and all other fields default to "", so a failed login can carry just
     * ok=false and an error.
     */
    data class LoginResult(
        val ok: Boolean,
        val token: String = "",
        val role: String = "",
        val name: String = "",
        val team: String = "",
        val orgId: String = "",
        val orgPath: String = "",
        val error: String = "",
    )

    // images 是 List<String>，pinned/fixed 是 boolean。
    data class Issue(
        val id: String = "",
        val title: String = "",
        val content: String = "",
        val images: List<String> = emptyList(),
        val pinned: Boolean = false,
        val fixed: Boolean = false,
        val createdAt: String = "",
        val updatedAt: String = "",
    )

    /**
     * parentId and order are the only links between nodes, so the tree shape comes from parentId
     * references.
     */
    data class DirNode(
        val id: String,
        val name: String,
        val parentId: String,
        val order: Int,
    )

    /**
     * display falls back to team when node is blank. An invite bound to a sub-node shows that
     * node's name.
     */
    data class InviteInfo(
        val code: String,
        val team: String,
        val node: String,
        val orgPath: String,
        val expiresAt: String,
    ) {
        // 显示用：node 不空显示 node，否则显示 team
        fun display(): String = if (node.isBlank()) team else node
    }

    // 邀请倒计时
    data class InviteCountdown(
        val code: String,
        val remainMs: Long,      // 剩余毫秒
        val expireText: String,
    )

    /**
     * Filled from the impact query in checkDirImpact. Missing keys give "" and zero counts.
     */
    data class DirImpact(val name: String, val subDirs: Int, val affectedSites: Int)

    /**
     * scopeText defaults to "", so callers that do not receive a scope still build a Me.
     */
    data class Me(
        val phone: String, val name: String, val role: String,
        val orgId: String, val team: String, val orgPath: String,
        val scopeText: String = ""
    )

    // 成员:含最近在线时间、授权目录/项目数及首项名字
    data class Member(
        val phone: String, val name: String, val role: String, val orgId: String,
        val disabled: Boolean, val photoCount: Int, val appVersion: String = "",
        val lastSeen: String = "",            // 最近在线时间
        val scopeDirs: Int = 0,               // 已授权目录数
        val scopeSites: Int = 0,              // 已授权项目数
        val scopeTop: String = ""             // 已授权首项名字
    )

    /** 一张已传照片(文件名 + 拍摄时刻) */
    data class MinePhoto(val file: String, val taken: String)

    // 机构树节点
    data class OrgNode(val id: String, val name: String, val parentId: String, val order: Int)

    // 照片名对应的信息:exists=是否存在;canSee=是否有权查看;by/byName=上传人及其姓名;dirId=所在目录
    data class PhotoNameInfo(
        val file: String, val exists: Boolean, val canSee: Boolean,
        val by: String, val byName: String, val dirId: String
    )

    // 项目下的上传人及其照片数
    data class SiteBy(val phone: String, val name: String, val count: Int)

    // ── 站点统计 ─────────────────────────────────────────────────────────────
    data class SiteStatItem(val place:String, val district:String, val team:String,
                            val total:Int, val dates:List<String> = emptyList(), val by:List<SiteBy> = emptyList(), val town:String = "")

    // ── 存储状态 ─────────────────────────────────────────────────────────────
    /**
     * StorageStatus has defaults for every field, so StorageStatus() gives local mode, server online,
     * OSS off and all counts and byte sizes at zero.
     */
    data class StorageStatus(
        val mode:String="local", val ossEnabled:Boolean=false, val bucket:String="", val ossDomain:String="",
        val serverOnline:Boolean=true, val ossOnline:Boolean=false,
        val cloudBytes:Long=0, val cloudCount:Int=0, val localBytes:Long=0, val localCount:Int=0, val pendingCount:Int=0,
        val diskBytes:Long=0, val totalBytes:Long=0, val totalCount:Int=0)

    // ── 团队邀请码 ───────────────────────────────────────────────────────────
    data class TeamInvite(val team:String, val code:String, val orgId:String="", val orgPath:String="",
        val auto:Boolean=false, val remainMs:Long=-1L, val expireText:String="", val expired:Boolean=false)

    // ── 团队 Logo 配置 ───────────────────────────────────────────────────────
    data class TeamLogo(val logo:String, val alpha:Int, val size:Int, val on:Boolean=true)

    /**
     * Lists come from checkTreeHealth's helper, so missing problem arrays arrive as empty lists
     * and ok decides the overall state.
     */
    data class TreeHealth(val ok: Boolean, val dirProblems: List<String>, val orgProblems: List<String>,
                          val dirCount: Int, val orgCount: Int, val ungroupedSites: Int)

    /**
     * All four fields come from the token response with optString, so missing keys arrive as "".
     * Only uptoken is checked before use.
     */
    data class UploadToken(val key: String, val uptoken: String, val uploadHost: String, val bucket: String)

    /**
     * addrLevels is nullable and defaults to null, which keeps a missing value distinct from an
     * empty string.
     */
    data class WmServerState(val templates: List<WmTemplate>, val selected: String, val rev: Long,
                             val addrLevels: String? = null)
}
