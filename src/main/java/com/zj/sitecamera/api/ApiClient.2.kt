package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Photo upload flow (upload token, Qiniu multipart transfer and commit), error-message shortening,
// the role label lookup, and the suspending member and organisation fetch and edit calls.
object ApiClient {

    val ROLE_CHOICES = listOf("company", "dept", "team", "member", "admin")

    class ApiException(val code: Int, val body: String) : RuntimeException(extractMsg(code, body))

    suspend fun uploadPhoto(
        bytes: ByteArray, filename: String, place: String, code: String,
        lng: Double?, lat: Double?, address: String, taken: String,
        marked: Boolean, dirId: String, takenMs: Long,
    ): Unit = withContext(Dispatchers.IO) {
        // The blocking HTTP work runs on the IO dispatcher so callers may suspend from the main
        // thread.
        uploadPhotoIo(bytes, filename, place, code, lng, lat, address, taken, marked, dirId, takenMs)
    }

    // 把异常压成一句短的“原因”：DNS 失败、连接超时、连不上、401/403 给人话；其余给去掉换行的消息（无消息时用类名），超过 80 字截断。
    internal fun toBrief(t: Throwable): String {
        // Newlines are flattened so the reason fits on one line; a null message falls back to the
        // class's simple name.
        var msg = (t.message ?: t.javaClass.simpleName).trim().replace("\n", " ")
        // Exception types are checked before message text, so a timeout whose message contains
        // "401" still reads as a timeout. Truncation applies only when no branch above matched: a
        // 100-char message becomes its first 80 chars plus "…".
        msg = when {
            t is UnknownHostException -> "连不上服务器/对象存储（DNS 失败）"
            t is SocketTimeoutException -> "连接超时"
            t is ConnectException -> "连不上服务器（服务未启动或地址不通）"
            msg.contains("401") -> "401 鉴权失败（令牌/密钥可能失效）"
            msg.contains("403") -> "403 无权限"
            msg.length > 80 -> msg.take(80) + "…"
            else -> msg
        }
        return msg
    }

    // 上报一条告警到云端；best-effort，本身失败不抛给调用方。
    internal fun reportAlert(stage: String, reason: String, place: String, filename: String) {
        // Any failure of the alert post is swallowed here.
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
        val tok = fetchUploadToken(filename, place, code, lng, lat, address, taken, marked, dirId, takenMs)
            ?: return false
        uploadToQiniu(tok.uploadHost, tok.uptoken, tok.key, bytes, filename)
        // Runs only after the transfer returned, so nothing is committed for bytes that never
        // reached storage; size is the byte count.
        commitPhoto(tok.key, place, code, lng, lat, address, taken, marked, dirId, bytes.size.toLong(), takenMs)
        return true
    }

    // 向服务端换上传凭证。不传文件本身，只传扩展名与水印信息。凭证为空或 403 时返回 null；各地址都失败则抛出最后一个异常。
    private fun fetchUploadToken(
        filename: String, place: String, code: String, lng: Double?, lat: Double?, address: String,
        taken: String, marked: Boolean, dirId: String, takenMs: Long,
    ): UploadToken? {
        // Extension example: "a.png" gives "png", "a" and "a." both fall back to "jpg"; it is sent
        // with a leading dot, as ".png".
        val ext = filename.substringAfterLast('.', "jpg").ifEmpty { "jpg" }
        val req = JSONObject().apply {
            put("place", place); put("dir_id", dirId); put("taken", taken); put("taken_ms", takenMs)
            put("code", code); if (lng != null) put("lng", lng); if (lat != null) put("lat", lat)
            put("address", address); put("ext", ".$ext"); put("marked", marked)
        }
        var last: Exception? = null
        for (base in bases()) { // 依次尝试各服务地址
            try {
                val resp = postOnce("$base/api/photo/upload-token", req, Prefs.token)
                // 凭证为空 → 返回 null
                val body = JSONObject(resp)
                val uptoken = body.optString("uptoken")
                // An empty uptoken also ends the loop with null, even if later bases might answer
                // differently.
                if (uptoken.isEmpty()) return null
                return UploadToken(body.optString("key"), uptoken, body.optString("upload_host"), body.optString("bucket"))
            } catch (e: ApiException) {
                // A 403 returns null at once and the remaining bases are not tried; other API
                // errors and parse failures move on to the next base.
                if (e.code == 403) return null   // 无权限：不再尝试其他地址
                last = e
            } catch (e: Exception) { last = e }                   // 其他失败：换下一地址重试
        }
        // Only reached when every base failed without an early return; the last error is rethrown,
        // and an empty bases() list yields null instead.
        if (last != null) throw last                              // 全部失败 → 抛出最后一个异常
        return null
    }

    // 把字节以 multipart 表单直传七牛，字段依次为 token、key、file。
    private fun uploadToQiniu(host: String, uptoken: String, key: String, bytes: ByteArray, filename: String) {
        val boundary = "----qiniu${System.currentTimeMillis()}"
        val crlf = "\r\n"
        val conn = (URL(host).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 60_000; doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        conn.outputStream.use { os ->
            fun field(name: String, value: String) {
                os.write("--$boundary$crlf".toByteArray()); os.write("Content-Disposition: form-data; name=\"$name\"$crlf$crlf".toByteArray())
                os.write(value.toByteArray()); os.write(crlf.toByteArray())
            }
            field("token", uptoken); field("key", key)
            os.write("--$boundary$crlf".toByteArray())
            os.write("Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"$crlf".toByteArray())
            os.write("Content-Type: application/octet-stream$crlf$crlf".toByteArray())
            os.write(bytes); os.write(crlf.toByteArray())
            os.write("--$boundary--$crlf".toByteArray())
        }
        val resp = read(conn)
        // Parsed only so that a non-JSON reply throws and fails the upload; the content is not
        // used.
        JSONObject(resp)
    }

    // 直传成功后向服务端登记这张照片（size 为字节数）
    private fun commitPhoto(
        key: String, place: String, code: String, lng: Double?, lat: Double?, address: String,
        taken: String, marked: Boolean, dirId: String, size: Long, takenMs: Long,
    ) {
        val req = JSONObject().apply {
            put("key", key); put("place", place); put("dir_id", dirId); put("taken", taken); put("taken_ms", takenMs)
            put("code", code); if (lng != null) put("lng", lng); if (lat != null) put("lat", lat)
            put("address", address); put("marked", marked); put("size", size)
        }
        post("/api/photo/commit", req, Prefs.token)
    }

    /**
     * Unknown roles map to the generic member label; this accepts more values than ROLE_CHOICES
     * offers.
     */
    fun roleLabel(role: String) = when (role) {
        "admin" -> "管理员"; "company" -> "公司领导"; "dept" -> "部门负责人"
        "team", "area", "leader_area", "leader_team", "leader" -> "区域（团队）负责人"
        "member" -> "巡检员"
        else -> "团队成员"
    }

    // —— 组织与成员后台 ——
    suspend fun fetchMembers(): Result<List<Member>> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/api/admin/users", Prefs.token)
            val arr = JSONObject(resp).optJSONArray("users")
            (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                Member(
                    phone = o.optString("phone"),
                    name = o.optString("name").ifEmpty { o.optString("phone") },
                    role = o.optString("role"),
                    orgName = o.optString("org_name"),
                    orgId = o.optString("org_id"),
                    disabled = o.optInt("disabled") == 1,
                )
            }
        }
    }

    suspend fun createMember(phone: String, name: String, password: String, role: String, orgId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = JSONObject().apply {
                    put("phone", phone); put("name", name); put("password", password); put("role", role); put("org_id", orgId)
                }
                post("/api/admin/users", req, Prefs.token)
                // The response body is discarded so the result is Result<Unit>.
                Unit
            }
        }

    suspend fun updateMember(phone: String, name: String, role: String, orgId: String, password: String, disabled: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = JSONObject().apply {
                    put("name", name); put("role", role); put("org_id", orgId); put("disabled", disabled)
                    // An empty password is left out of the request.
                    if (password.isNotEmpty()) put("password", password)
                }
                post("/api/admin/users/$phone", req, Prefs.token)
                Unit
            }
        }

    suspend fun deleteMember(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { delete("/api/admin/users/$phone", Prefs.token); Unit }
    }

    suspend fun fetchOrg(): Result<List<OrgNode>> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/api/admin/org", Prefs.token)
            val arr = JSONObject(resp).optJSONArray("nodes")
            (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                OrgNode(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    parentId = o.optString("parent_id"),
                )
            }
        }
    }

}
