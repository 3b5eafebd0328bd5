package com.zj.sitecamera.api

import android.util.Log
import com.zj.sitecamera.data.LocationEntity
import com.zj.sitecamera.data.Prefs
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {
    class ApiException(val code: Int, val body: String) : RuntimeException(extractMsg(code, body))
    private fun extractMsg(code: Int, body: String): String =
        runCatching { JSONObject(body).optString("error") }.getOrDefault("").ifBlank { "HTTP $code" }

    private const val TAG = "SiteCameraNet"

    private fun bases(): List<String> {
        // 单一服务器地址：只取配置的云端地址。
        val cloud = Prefs.cloudUrl.ifBlank { "" }.trimEnd(*charArrayOf())
        return listOf(normalizeBase(cloud))
    }

    // 服务器地址的收口校验：去首尾空白；局域网地址直接作废。
    private fun normalizeBase(raw: String): String {
        val s = raw.trim().trimEnd(*charArrayOf())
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
    // 本 APK 版本号。
    var appVersion: String = ""
    // 当前生效的 base 索引：先走通的那个一直用，全局静默自动切换，不逐接口重试
    @Volatile private var activeIdx = 0
    // 当前生效的地址类型（由 entryKindOf 按生效地址判定）。
    @Volatile var entryKind: String = ""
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

    private val ROLE_CHOICES = listOf("company","dept","team","member","admin")   // 可选角色
    // 图片缩略图/查看图的直链缓存
    internal val directThumb = ConcurrentHashMap<String, String>()
    internal val directView = ConcurrentHashMap<String, String>()

    // 地址测速用的线程池与协程作用域
    private val probePool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "sc-probe").apply { isDaemon = true } }
    private val probeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 鉴权失败（401）专判。 */
    fun isAuthError(e: Throwable): Boolean = e is ApiException && e.code == 401

    // ---- 通用请求（全局 failover）----
    private fun <T> withFailover(block: (base: String) -> T): T {
        val list = bases(); if (list.isEmpty()) throw IOException("没有可用地址")
        val start = activeIdx.coerceIn(0, list.size - 1)
        var lastErr: IOException? = null
        for (off in list.indices) {
            val i = (start + off) % list.size
            try { val r = block(list[i]); activeIdx = i; entryKind = entryKindOf(list[i]); Log.e(TAG, list[i]); return r }
            catch (e: IOException) { Log.e(TAG, "${list[i]} -> ${e.javaClass.simpleName}: ${e.message}"); lastErr = e }
        }
        throw lastErr ?: IOException("")
    }

    suspend fun login(phone: String, password: String): LoginResult = withContext(Dispatchers.IO) { loginRequest(phone, password) }

    suspend fun register(phone: String, password: String, invite: String, name: String): LoginResult =
        withContext(Dispatchers.IO) { registerRequest(phone, password, invite, name) }

    /** 凭邀请码加入/切换团队。 */
    suspend fun joinTeam(invite: String, name: String): Result<String> =
        withContext(Dispatchers.IO) { runCatching { joinTeamRequest(invite, name) } }


    /** 邀请码反查团队。 */
    suspend fun lookupInvite(code: String): Result<InviteInfo> = withContext(Dispatchers.IO) { runCatching { lookupInviteRequest(code) } }

    suspend fun fetchServerRadius(): Result<Int> = withContext(Dispatchers.IO) { runCatching { fetchServerRadiusRequest() } }

    suspend fun fetchSettings(): Result<AppSettings> = withContext(Dispatchers.IO) { runCatching { fetchSettingsRequest() } }

    suspend fun saveSettings(memberPhotoScope: String? = null, memberPhotoDeleteScope: String? = null): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching { saveSettingsRequest(memberPhotoScope, memberPhotoDeleteScope) } }


    // ---- 打卡地点 ----
    suspend fun fetchLocations(allSites: Boolean = false): Result<List<LocationEntity>> =
        withContext(Dispatchers.IO) { runCatching { fetchLocationsRequest(allSites) } }

    /** 下载团队 logo。 */
    suspend fun downloadLogo(ref: String): ByteArray? = withContext(Dispatchers.IO) { downloadLogoRequest(ref) }

}
