// Stand-in for the app's team server (the base URL in Prefs.cloudUrl), which can't be had here: a small
// in-memory replacement for running and testing the app on this machine. It serves the endpoints that
// ApiClient calls (../shared/SERVER-API.md), with the JSON shapes the client parses, on the JDK's
// HttpServer and org.json only. Nothing is stored on disk; state is lost on stop().
//
// In-process: TeamServer.start() (host, port, admin phone and password, defaults from system
// properties), then baseUrl and stop(). Standalone: run TeamServer's main; it prints the base URL.
// Settings: stub.host (default ::1), stub.port (default 0 = a free port), stub.admin.phone /
// stub.admin.password (the first admin account), stub.version.code / stub.version.name /
// stub.version.notes / stub.apk (path of the APK offered by /api/version and /apk/<file>, read per request).
package com.zj.sitecamera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TeamServer(host: String, port: Int, adminPhone: String, adminPassword: String) {

    companion object {
        const val DEFAULT_ADMIN_PHONE = "13800000000"
        const val DEFAULT_ADMIN_PASSWORD = "admin12345"
        private val ROLES = listOf("company", "dept", "team", "member", "admin")
        private val INVITE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        fun start(
            host: String = System.getProperty("stub.host", "::1"),
            port: Int = (System.getProperty("stub.port") ?: "0").toInt(),
            adminPhone: String = System.getProperty("stub.admin.phone", DEFAULT_ADMIN_PHONE),
            adminPassword: String = System.getProperty("stub.admin.password", DEFAULT_ADMIN_PASSWORD),
        ): TeamServer = TeamServer(host, port, adminPhone, adminPassword)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            val phone = System.getProperty("stub.admin.phone", DEFAULT_ADMIN_PHONE)
            val password = System.getProperty("stub.admin.password", DEFAULT_ADMIN_PASSWORD)
            println("SiteCamera team server stand-in at ${server.baseUrl}")
            println("admin account: $phone / $password")
            CountDownLatch(1).await()
        }

        private fun fmt(ms: Long): String = TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
        private fun day(ms: Long): String = DAY.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        private fun sha1(data: ByteArray): String =
            MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }
        /** "yyyy-MM-dd HH:mm:ss…" (or with T) to epoch ms; 0 when it does not parse. */
        private fun msOf(text: String): Long = runCatching {
            LocalDateTime.parse(text.take(19).replace('T', ' '), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrDefault(0L)
    }

    // ---- state ----
    private class User(val phone: String, var password: String, var name: String, var role: String, var orgId: String,
                       var disabled: Boolean = false, var appVersion: String = "", var lastSeen: String = "")
    private class OrgNode(val id: String, var name: String, var parentId: String, var order: Int,
                          val invite: String, var expiresAt: Long = 0L)
    private class Dir(val id: String, var name: String, var parentId: String, var order: Int)
    private class Site(val id: String, var name: String, var lng: Double, var lat: Double, var address: String,
                       var radius: Int, var remark: String, var dirId: String, var logo: String)
    private class Photo(val id: String, val file: String, var place: String, var code: String, var dirId: String,
                        val lng: Double?, val lat: Double?, val address: String, val taken: String, val takenMs: Long,
                        var marked: Boolean, val by: String, val uploadedAt: Long, val bytes: ByteArray,
                        var deleted: Boolean = false) {
        val time: Long get() = if (takenMs > 0) takenMs else msOf(taken).takeIf { it > 0 } ?: uploadedAt
    }
    private class Issue(val id: String, val by: String, var title: String, var content: String, var images: List<String>,
                        var pinned: Boolean, var fixed: Boolean, val createdAt: String, var updatedAt: String)

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()          // token -> phone
    private val orgs = LinkedHashMap<String, OrgNode>()
    private val dirs = LinkedHashMap<String, Dir>()
    private val sites = LinkedHashMap<String, Site>()
    private val photos = LinkedHashMap<String, Photo>()
    private val issues = LinkedHashMap<String, Issue>()
    private val issueImages = HashMap<String, ByteArray>()
    private val logos = HashMap<String, ByteArray>()         // ref -> image bytes, served at /api/logo/<ref>
    private val alerts = ArrayList<JSONObject>()
    private val settings = JSONObject().put("default_radius", 100).put("member_photo_scope", "team")
        .put("member_photo_delete_scope", "own").put("member_cross_team", false)
    private var wmTemplates = JSONArray()
    private var wmSelected = ""
    private var wmAddrLevels: String? = null
    private var wmRev = 0L
    private val teamLogo = JSONObject().put("logo", "").put("logo_alpha", 100).put("logo_size", 44).put("logo_on", true)
    private var seq = 0L
    private var hierRev = 0L

    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "team-server").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0)
    val baseUrl: String

    init {
        users[adminPhone] = User(adminPhone, adminPassword, "管理员", "admin", "")
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        val h = if (host.contains(':')) "[$host]" else host
        baseUrl = "http://$h:${http.address.port}"
    }

    fun stop() { http.stop(0); pool.shutdownNow() }

    // ---- HTTP plumbing ----
    private class HttpError(val code: Int, msg: String) : RuntimeException(msg)
    private class Bytes(val type: String, val data: ByteArray)
    private class Part(val filename: String?, val data: ByteArray) { val text get() = String(data, Charsets.UTF_8) }

    private inner class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val body: ByteArray = ex.requestBody.readBytes()
        val token: String = header("X-Token").ifBlank { header("Authorization").removePrefix("Bearer").trim() }
            .ifBlank { q("token") }
        /** Where the client reached us, for links it fetches without auth. */
        val base: String = header("Host").let { if (it.isBlank()) baseUrl else "http://$it" }

        fun header(name: String): String = ex.requestHeaders.getFirst(name) ?: ""
        fun q(name: String): String = query[name] ?: ""
        fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))

        fun userOrNull(): User? {
            val u = users[tokens[token] ?: return null]?.takeIf { !it.disabled } ?: return null
            u.lastSeen = fmt(System.currentTimeMillis())
            header("X-App-Version").takeIf { it.isNotBlank() }?.let { u.appVersion = it }
            return u
        }
        fun user(): User = userOrNull() ?: fail(401, "未登录或登录已过期")
        fun admin(): User = user().also { if (it.role != "admin") fail(403, "需要管理员权限") }

        /** multipart/form-data: text fields and file parts by name. */
        fun parts(): Map<String, Part> {
            val boundary = header("Content-Type").substringAfter("boundary=", "").trim('"')
            if (boundary.isEmpty()) fail(400, "需要 multipart 表单")
            val out = HashMap<String, Part>()
            for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
                if (chunk.startsWith("--")) break
                val head = String(chunk.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                out[name] = Part(filename, chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
            return out
        }
    }

    private fun fail(code: Int, msg: String): Nothing = throw HttpError(code, msg)

    private fun handle(ex: HttpExchange) {
        try {
            val r = Req(ex)
            if (r.method == "GET" && r.path.startsWith("/apk/")) return apk(r)
            val out = synchronized(this) { route(r) }
            if (out is Bytes) send(ex, 200, out.type, out.data)
            else send(ex, 200, "application/json; charset=utf-8", out.toString().toByteArray())
        } catch (e: HttpError) {
            send(ex, e.code, "application/json; charset=utf-8", JSONObject().put("error", e.message).toString().toByteArray())
        } catch (e: JSONException) {
            send(ex, 400, "application/json; charset=utf-8", JSONObject().put("error", "JSON 格式不对：${e.message}").toString().toByteArray())
        } catch (e: Exception) {
            send(ex, 500, "application/json; charset=utf-8", JSONObject().put("error", e.toString()).toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.use { it.write(data) }
    }

    private fun route(r: Req): Any = when ("${r.method} ${r.path}") {
        "POST /api/login" -> login(r.json())
        "POST /api/register" -> register(r.json())
        "POST /api/join" -> join(r.user(), r.json())
        "GET /api/invite/lookup" -> lookupInvite(r.q("code"))
        "GET /api/invites" -> invites(r.user())
        "POST /api/invite/countdown" -> inviteCountdown(r.user(), r.json())
        "GET /api/me" -> me(r.user())
        "GET /api/members" -> { r.admin(); JSONArray(users.values.map { memberJson(it) }) }
        "POST /api/member/create" -> { r.admin(); createMember(r.json()) }
        "POST /api/members" -> { r.admin(); updateMember(r.json()) }
        "DELETE /api/members" -> { r.admin(); deleteMember(r.q("phone")) }
        "GET /api/org" -> { r.user(); JSONArray(orgs.values.map { orgJson(it) }) }
        "GET /api/org/info" -> orgInfo(r.user())
        "POST /api/org" -> { r.admin(); saveOrg(r.json()) }
        "DELETE /api/org" -> { r.admin(); deleteOrg(r.q("id")) }
        "GET /api/settings" -> { r.user(); settings }
        "POST /api/settings" -> { r.admin(); saveSettings(r.json()) }
        "GET /api/locations" -> { r.user(); JSONArray(sites.values.map { siteJson(it) }) }
        "POST /api/locations" -> { r.admin(); saveSite(r.json()) }
        "DELETE /api/locations" -> { r.admin(); deleteSite(r.q("id")) }
        "GET /api/dirs" -> { r.user(); getDirs(r) }
        "POST /api/dirs" -> { r.admin(); saveDir(r.json()) }
        "DELETE /api/dirs" -> { r.admin(); deleteDir(r.q("id")) }
        "GET /api/stats" -> stats(r.admin())
        "GET /api/locstats" -> locStats(r.user())
        // No object storage here: an empty uptoken sends the client to the direct upload below.
        "POST /api/photo/upload-token" -> { r.user(); JSONObject().put("uptoken", "").put("key", "").put("upload_host", "").put("bucket", "") }
        "POST /api/photo/upload" -> upload(r.user(), r.parts())
        "POST /api/alert" -> { alerts.add(r.json().put("by", r.userOrNull()?.phone ?: "").put("at", fmt(System.currentTimeMillis()))); JSONObject().put("ok", true) }
        "GET /api/photos" -> listPhotos(r, r.user())
        "POST /api/photo/mark" -> markPhoto(r.user(), r.json())
        "POST /api/photo/move" -> movePhotos(r.user(), r.json())
        "POST /api/photo/delete" -> deletePhotos(r.user(), r.json(), restore = false)
        "POST /api/photo/restore" -> deletePhotos(r.user(), r.json(), restore = true)
        "GET /api/photo/file", "GET /api/photo/thumb" -> photoBytes(r.user(), r.q("f"))
        "GET /api/photo/mine" -> r.user().let { u ->
            JSONArray(photos.values.filter { it.by == u.phone }.map { JSONObject().put("file", it.file).put("taken", it.taken) })
        }
        "GET /api/photo/names" -> photoNames(r.user(), r.q("names"))
        "GET /api/photo/stats" -> photoStats(r.user(), r.q("days").toIntOrNull() ?: 1)
        "GET /api/issues" -> r.user().let { u -> JSONArray(issues.values.filter { mayEdit(u, it) }.map { issueJson(it) }) }
        "POST /api/issues" -> saveIssue(r.user(), r.json())
        "DELETE /api/issues" -> deleteIssue(r.user(), r.q("id"))
        "POST /api/issue/img" -> issueImage(r.user(), r.parts())
        "GET /api/issue/img" -> issueImages[r.q("f")]?.let { Bytes("image/jpeg", it) } ?: fail(404, "没有这张图")
        "GET /api/wm/templates" -> { r.user(); wmState() }
        "POST /api/wm/templates" -> { r.admin(); pushTemplates(r.json()) }
        "GET /api/watermark" -> { r.user(); teamLogo }
        "POST /api/watermark" -> { r.admin(); saveTeamLogo(r.json()) }
        "GET /api/version" -> version(r)
        "GET /api/storage/status" -> { r.user(); storageStatus() }
        else -> if (r.method == "GET" && r.path.startsWith("/api/logo/")) {
            val data = logos[r.path.removePrefix("/api/logo/")] ?: fail(404, "没有这个 logo")
            Bytes(if (data.size > 3 && data[1] == 'P'.code.toByte()) "image/png" else "image/jpeg", data)
        } else fail(404, "没有这个接口：${r.method} ${r.path}")
    }

    // ---- accounts, team, invites ----
    private fun newToken(phone: String): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = phone }

    private fun rootOf(orgId: String): OrgNode? {
        var node = orgs[orgId] ?: return null
        repeat(orgs.size) { node = orgs[node.parentId] ?: return node }
        return node
    }
    private fun pathOf(orgId: String): String {
        val names = ArrayList<String>()
        var node = orgs[orgId]
        while (node != null && names.size <= orgs.size) { names.add(0, node.name); node = orgs[node.parentId] }
        return names.joinToString("/")
    }
    private fun teamOf(u: User?): String = rootOf(u?.orgId ?: "")?.name ?: ""
    private fun subtree(id: String): Set<String> {
        val out = linkedSetOf(id)
        var grew = true
        while (grew) grew = out.addAll(orgs.values.filter { it.parentId in out }.map { it.id })
        return out
    }
    private fun teamJson(u: User): JSONObject =
        JSONObject().put("team", teamOf(u)).put("org_id", u.orgId).put("org_path", pathOf(u.orgId))

    private fun liveInvite(code: String): OrgNode {
        val node = orgs.values.firstOrNull { it.invite.equals(code.trim(), ignoreCase = true) } ?: fail(404, "邀请码无效")
        if (node.expiresAt in 1..System.currentTimeMillis()) fail(410, "邀请码已过期")
        return node
    }

    private fun login(j: JSONObject): JSONObject {
        val u = users[j.optString("phone").trim()]
        if (u == null || u.password != j.optString("password")) fail(401, "手机号或密码错误")
        if (u.disabled) fail(403, "账号已停用")
        return teamJson(u).put("token", newToken(u.phone)).put("role", u.role).put("name", u.name)
    }

    private fun register(j: JSONObject): JSONObject {
        val phone = j.optString("phone").trim()
        val password = j.optString("password")
        if (phone.isEmpty() || password.isEmpty()) fail(400, "手机号和密码要填")
        if (phone in users) fail(409, "该手机号已注册，请直接登录")
        val node = j.optString("invite").takeIf { it.isNotBlank() }?.let { liveInvite(it) }
        val u = User(phone, password, j.optString("name").trim(), "member", node?.id ?: "")
        users[phone] = u
        return teamJson(u).put("token", newToken(phone)).put("role", u.role).put("name", u.name)
    }

    private fun join(u: User, j: JSONObject): JSONObject {
        val node = liveInvite(j.optString("invite"))
        u.orgId = node.id
        j.optString("name").trim().takeIf { it.isNotEmpty() }?.let { u.name = it }
        return teamJson(u)
    }

    private fun lookupInvite(code: String): JSONObject {
        val node = liveInvite(code)
        return JSONObject().put("code", node.invite).put("team", rootOf(node.id)?.name ?: node.name).put("node", node.name)
            .put("org_path", pathOf(node.id)).put("expires_at", if (node.expiresAt > 0) fmt(node.expiresAt) else "")
    }

    /** Admins see every node's invite; others those of their own node and below. */
    private fun visibleInvites(u: User): List<OrgNode> =
        if (u.role == "admin") orgs.values.toList()
        else if (u.orgId in orgs) subtree(u.orgId).mapNotNull { orgs[it] } else emptyList()

    private fun inviteJson(n: OrgNode): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("team", rootOf(n.id)?.name ?: n.name).put("code", n.invite).put("org_id", n.id)
            .put("org_path", pathOf(n.id)).put("auto", true)
            .put("remain_ms", if (n.expiresAt > 0) (n.expiresAt - now).coerceAtLeast(0) else -1L)
            .put("expires", if (n.expiresAt > 0) fmt(n.expiresAt) else "")
            .put("expire_text", if (n.expiresAt > 0) fmt(n.expiresAt) + " 前有效" else "长期有效")
            .put("expired", n.expiresAt in 1..now)
    }

    private fun invites(u: User) = JSONArray(visibleInvites(u).map { inviteJson(it) })

    /** minutes > 0: valid that long from now; 0 or less: no expiry. */
    private fun inviteCountdown(u: User, j: JSONObject): JSONObject {
        val code = j.optString("code").trim()
        val node = orgs.values.firstOrNull { it.invite.equals(code, ignoreCase = true) } ?: fail(404, "邀请码无效")
        if (node !in visibleInvites(u)) fail(403, "无权设置这个邀请码")
        val minutes = j.optLong("minutes")
        node.expiresAt = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000 else 0L
        val inv = inviteJson(node)
        return JSONObject().put("code", node.invite).put("remain_ms", inv.getLong("remain_ms")).put("expire_text", inv.getString("expire_text"))
    }

    private fun me(u: User): JSONObject {
        val scope = when {
            u.role == "admin" -> "全部照片（管理员）"
            else -> when (settings.optString("member_photo_scope")) { "all" -> "所有团队的照片"; "self" -> "自己的照片"; else -> "所在团队的照片" }
        }
        return teamJson(u).put("phone", u.phone).put("name", u.name).put("role", u.role).put("scope", JSONObject().put("text", scope))
    }

    // ---- members and org ----
    private fun memberJson(u: User): JSONObject = JSONObject().put("phone", u.phone).put("name", u.name).put("role", u.role)
        .put("org_id", u.orgId).put("disabled", u.disabled).put("photo_count", photos.values.count { it.by == u.phone && !it.deleted })
        .put("app_version", u.appVersion).put("last_seen", u.lastSeen).put("scope_dirs", 0).put("scope_sites", 0).put("scope_top", "")

    private fun checkRoleAndOrg(role: String, orgId: String) {
        if (role !in ROLES) fail(400, "未知角色：$role")
        if (orgId.isNotEmpty() && orgId !in orgs) fail(400, "组织节点不存在")
    }

    private fun createMember(j: JSONObject): JSONObject {
        val phone = j.optString("phone").trim()
        if (phone.isEmpty() || j.optString("password").isEmpty()) fail(400, "手机号和密码要填")
        if (phone in users) fail(409, "该手机号已存在")
        val role = j.optString("role").ifBlank { "member" }
        checkRoleAndOrg(role, j.optString("org_id"))
        users[phone] = User(phone, j.optString("password"), j.optString("name").trim(), role, j.optString("org_id"))
        return memberJson(users.getValue(phone))
    }

    private fun updateMember(j: JSONObject): JSONObject {
        val u = users[j.optString("phone").trim()] ?: fail(404, "成员不存在")
        val role = j.optString("role").ifBlank { u.role }
        val orgId = if (j.has("org_id")) j.optString("org_id") else u.orgId
        checkRoleAndOrg(role, orgId)
        if (j.has("name")) u.name = j.optString("name").trim()
        u.role = role; u.orgId = orgId
        j.optString("password").takeIf { it.isNotEmpty() }?.let { u.password = it }
        if (j.has("disabled")) u.disabled = j.optBoolean("disabled")
        return memberJson(u)
    }

    private fun deleteMember(phone: String): JSONObject {
        users.remove(phone) ?: fail(404, "成员不存在")
        tokens.values.removeAll { it == phone }
        return JSONObject().put("ok", true)
    }

    private fun orgJson(n: OrgNode) = JSONObject().put("id", n.id).put("name", n.name).put("parent_id", n.parentId).put("order", n.order)

    /** Read-only view: admins (and everyone while member_cross_team is on) get everything, others their own team's tree and its members. */
    private fun orgInfo(u: User): JSONObject {
        val ids = if (u.role == "admin" || settings.optBoolean("member_cross_team")) orgs.keys else rootOf(u.orgId)?.let { subtree(it.id) } ?: emptySet()
        val members = users.values.filter { it.orgId in ids || it === u }
        return JSONObject().put("orgs", JSONArray(ids.mapNotNull { orgs[it] }.map { orgJson(it) }))
            .put("members", JSONArray(members.map { JSONObject().put("phone", it.phone).put("name", it.name).put("role", it.role).put("org_id", it.orgId) }))
    }

    private fun saveOrg(j: JSONObject): JSONObject {
        val id = j.optString("id")
        val name = j.optString("name").trim().ifEmpty { fail(400, "名称不能为空") }
        val parentId = j.optString("parent_id")
        if (parentId.isNotEmpty() && parentId !in orgs) fail(400, "上级节点不存在")
        if (id.isNotEmpty() && parentId.isNotEmpty() && parentId in subtree(id)) fail(400, "不能挂到自己或下级节点下")
        val node = if (id.isEmpty()) {
            var code: String
            do { code = (1..6).map { INVITE_CHARS.random() }.joinToString("") } while (orgs.values.any { it.invite == code })
            OrgNode("o${++seq}", name, parentId, j.optInt("order"), code).also { orgs[it.id] = it }
        } else orgs[id] ?: fail(404, "节点不存在")
        node.name = name; node.parentId = parentId; node.order = j.optInt("order", node.order)
        return orgJson(node)
    }

    /** Children move up one level; the node's members become ungrouped. */
    private fun deleteOrg(id: String): JSONObject {
        val node = orgs.remove(id) ?: fail(404, "节点不存在")
        orgs.values.filter { it.parentId == id }.forEach { it.parentId = node.parentId }
        users.values.filter { it.orgId == id }.forEach { it.orgId = "" }
        return JSONObject().put("ok", true)
    }

    private fun saveSettings(j: JSONObject): JSONObject {
        j.optString("member_photo_scope").takeIf { j.has("member_photo_scope") }?.let {
            if (it !in listOf("all", "team", "self")) fail(400, "member_photo_scope 只能是 all/team/self")
            settings.put("member_photo_scope", it)
        }
        j.optString("member_photo_delete_scope").takeIf { j.has("member_photo_delete_scope") }?.let {
            if (it !in listOf("today", "own", "none")) fail(400, "member_photo_delete_scope 只能是 today/own/none")
            settings.put("member_photo_delete_scope", it)
        }
        if (j.has("member_cross_team")) settings.put("member_cross_team", j.optBoolean("member_cross_team"))
        if (j.has("default_radius")) settings.put("default_radius", j.optInt("default_radius"))
        return settings
    }

    // ---- sites and directories ----
    private fun siteJson(s: Site): JSONObject = JSONObject().put("id", s.id).put("name", s.name).put("lng", s.lng).put("lat", s.lat)
        .put("address", s.address).put("radius", s.radius).put("remark", s.remark).put("dir_id", s.dirId)
        .apply { if (s.logo.isNotBlank()) put("logo", s.logo) }

    private fun dirJson(d: Dir) = JSONObject().put("id", d.id).put("name", d.name).put("parent_id", d.parentId).put("order", d.order)

    /** Site upsert by its code. `logo` ("ref:alpha:size") is kept when the body has none (the app sends none). */
    private fun saveSite(j: JSONObject): JSONObject {
        val id = j.optString("id").trim().ifEmpty { fail(400, "站点代码不能为空") }
        val name = j.optString("name").trim().ifEmpty { fail(400, "站点名称不能为空") }
        val dirId = j.optString("dir_id")
        if (dirId.isNotEmpty() && dirId !in dirs) fail(400, "目录不存在")
        val old = sites[id]
        val site = Site(id, name, j.optDouble("lng", 0.0), j.optDouble("lat", 0.0), j.optString("address"), j.optInt("radius"),
            j.optString("remark"), dirId, if (j.has("logo")) j.optString("logo") else old?.logo ?: "")
        sites[id] = site
        hierRev++
        return siteJson(site)
    }

    private fun deleteSite(id: String): JSONObject {
        sites.remove(id) ?: fail(404, "站点不存在")
        hierRev++
        return JSONObject().put("ok", true)
    }

    private fun getDirs(r: Req): Any = when {
        r.q("impact") == "1" -> {
            val d = dirs[r.q("id")] ?: fail(404, "目录不存在")
            JSONObject().put("name", d.name).put("sub_dirs", dirs.values.count { it.parentId == d.id })
                .put("affected_sites", sites.values.count { it.dirId == d.id })
        }
        r.q("validate") == "1" -> treeHealth()
        else -> JSONArray(dirs.values.map { dirJson(it) })
    }

    private fun saveDir(j: JSONObject): JSONObject {
        val id = j.optString("id")
        val name = j.optString("name").trim().ifEmpty { fail(400, "目录名不能为空") }
        val parentId = j.optString("parent_id")
        if (parentId.isNotEmpty() && parentId !in dirs) fail(400, "上级目录不存在")
        if (id.isNotEmpty() && parentId.isNotEmpty() && depthOf(parentId, stopAt = id) < 0) fail(400, "不能挂到自己或下级目录下")
        val d = if (id.isEmpty()) Dir("d${++seq}", name, parentId, j.optInt("order")).also { dirs[it.id] = it }
                else dirs[id] ?: fail(404, "目录不存在")
        d.name = name; d.parentId = parentId; d.order = j.optInt("order", d.order)
        hierRev++
        return dirJson(d)
    }

    /** Children move up one level; its sites lose their dir_id. */
    private fun deleteDir(id: String): JSONObject {
        val d = dirs.remove(id) ?: fail(404, "目录不存在")
        dirs.values.filter { it.parentId == id }.forEach { it.parentId = d.parentId }
        sites.values.filter { it.dirId == id }.forEach { it.dirId = "" }
        hierRev++
        return JSONObject().put("ok", true)
    }

    /** Depth of a directory (root = 1); -1 on a loop or when [stopAt] is on the way up. */
    private fun depthOf(id: String, stopAt: String = ""): Int {
        var cur = dirs[id]; var depth = 0
        while (cur != null) {
            if (cur.id == stopAt || depth > dirs.size) return -1
            depth++; cur = dirs[cur.parentId]
        }
        return depth
    }

    private fun treeHealth(): JSONObject {
        val dirProblems = ArrayList<String>()
        val orgProblems = ArrayList<String>()
        dirs.values.filter { it.parentId.isNotEmpty() && it.parentId !in dirs }.forEach { dirProblems += "目录「${it.name}」的上级不存在" }
        dirs.values.groupBy { it.parentId to it.name }.filter { it.value.size > 1 }
            .forEach { (k, v) -> dirProblems += "「${dirs[k.first]?.name ?: "顶层"}」下有 ${v.size} 个同名目录「${k.second}」" }
        sites.values.filter { it.dirId.isNotEmpty() && it.dirId !in dirs }.forEach { dirProblems += "站点「${it.name}」的目录不存在" }
        orgs.values.filter { it.parentId.isNotEmpty() && it.parentId !in orgs }.forEach { orgProblems += "节点「${it.name}」的上级不存在" }
        orgs.values.groupBy { it.parentId to it.name }.filter { it.value.size > 1 }
            .forEach { (k, v) -> orgProblems += "「${orgs[k.first]?.name ?: "顶层"}」下有 ${v.size} 个同名节点「${k.second}」" }
        users.values.filter { it.orgId.isNotEmpty() && it.orgId !in orgs }.forEach { orgProblems += "成员「${it.name.ifBlank { it.phone }}」的节点不存在" }
        return JSONObject().put("ok", dirProblems.isEmpty() && orgProblems.isEmpty())
            .put("dir_problems", JSONArray(dirProblems)).put("org_problems", JSONArray(orgProblems))
            .put("dir_count", dirs.size).put("org_count", orgs.size).put("ungrouped_sites", sites.values.count { it.dirId.isEmpty() })
    }

    /** Changes on every site or directory edit (the revision counter), and with the content. */
    private fun fingerprint(): String {
        val text = StringBuilder("$hierRev;")
        dirs.values.forEach { text.append("d:${it.id}|${it.name}|${it.parentId}|${it.order};") }
        sites.values.forEach { text.append("s:${it.id}|${it.name}|${it.dirId}|${it.lng}|${it.lat}|${it.radius};") }
        return sha1(text.toString().toByteArray()).take(16)
    }

    // ---- photos ----
    private fun viewScope(u: User) = if (u.role != "admin" && settings.optString("member_photo_scope") == "self") "own" else "team"
    private fun deleteScope(u: User) = if (u.role == "admin") "team" else "own"

    private fun canSee(u: User, p: Photo): Boolean {
        if (u.role == "admin" || p.by == u.phone) return true
        return when (settings.optString("member_photo_scope")) {
            "all" -> true
            "self" -> false
            else -> rootOf(u.orgId)?.let { it === rootOf(users[p.by]?.orgId ?: "") } ?: false
        }
    }

    private fun canDelete(u: User, p: Photo): Boolean = u.role == "admin" || p.by == u.phone &&
        when (settings.optString("member_photo_delete_scope")) {
            "none" -> false
            "today" -> day(p.time) == day(System.currentTimeMillis())
            else -> true
        }

    private fun photoJson(p: Photo, r: Req?): JSONObject = JSONObject().put("id", p.id).put("place", p.place).put("code", p.code)
        .put("by_name", users[p.by]?.name?.ifBlank { p.by } ?: p.by).put("taken", p.taken).put("file", p.file)
        .put("marked", p.marked).put("deleted", p.deleted).put("size", p.bytes.size.toLong()).put("by", p.by).put("dir_id", p.dirId)
        .apply {
            if (r != null) {
                val q = "f=${enc(p.file)}&token=${enc(r.token)}"
                put("thumb_url", "${r.base}/api/photo/thumb?$q").put("url", "${r.base}/api/photo/file?$q")
            }
        }

    private fun upload(u: User, parts: Map<String, Part>): JSONObject {
        val file = parts["file"]?.takeIf { it.data.isNotEmpty() } ?: fail(400, "缺少照片文件")
        fun f(name: String) = parts[name]?.text?.trim() ?: ""
        val code = f("code")
        val site = sites[code]
        val key = u.phone + "/" + (file.filename ?: "").substringAfterLast('/').ifBlank { "photo_${seq + 1}.jpg" }
        val now = System.currentTimeMillis()
        // The same file from the same uploader again (a retried upload) replaces the earlier record.
        val id = photos.values.firstOrNull { it.file == key }?.id ?: "${++seq}"
        val p = Photo(id, key, f("place").ifEmpty { site?.name ?: "" }, code, f("dir_id").ifEmpty { site?.dirId ?: "" },
            f("lng").toDoubleOrNull(), f("lat").toDoubleOrNull(), f("address"), f("taken").ifEmpty { fmt(now) },
            f("taken_ms").toLongOrNull() ?: 0L, f("marked") == "1" || f("marked") == "true", u.phone, now, file.data)
        photos[id] = p
        return photoJson(p, null)
    }

    /** from/to: "yyyy-MM-dd[ HH:mm[:ss]]" compared on the taken time, both ends included; or epoch ms. */
    private fun inRange(p: Photo, from: String, to: String): Boolean {
        fun cmp(bound: String): Int = bound.toLongOrNull()?.takeIf { bound.length > 10 }?.let { p.time.compareTo(it) }
            ?: fmt(p.time).take(bound.length).compareTo(bound)
        return (from.isBlank() || cmp(from) >= 0) && (to.isBlank() || cmp(to) <= 0)
    }

    private fun listPhotos(r: Req, u: User): JSONArray {
        val place = r.q("place")
        val list = photos.values.filter { p ->
            canSee(u, p) && p.deleted == (r.q("deleted") == "1") && (r.q("marked") != "1" || p.marked) &&
                (place.isBlank() || p.place == place || p.code == place) && inRange(p, r.q("from"), r.q("to"))
        }.sortedByDescending { it.time }
        return JSONArray(list.map { photoJson(it, if (r.q("links") == "1") r else null) })
    }

    private fun photo(id: String): Photo = photos[id] ?: fail(404, "照片不存在：$id")
    private fun ids(j: JSONObject): List<String> = j.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

    private fun markPhoto(u: User, j: JSONObject): JSONObject {
        val p = photo(j.optString("id"))
        if (u.role != "admin" && p.by != u.phone) fail(403, "只能标记自己的照片")
        p.marked = j.optBoolean("marked")
        return photoJson(p, null)
    }

    private fun movePhotos(u: User, j: JSONObject): JSONObject {
        val site = sites[j.optString("loc_id")] ?: fail(404, "目标站点不存在")
        val list = ids(j).map { photo(it) }
        if (u.role != "admin" && list.any { it.by != u.phone }) fail(403, "只能移动自己的照片")
        list.forEach { it.code = site.id; it.place = site.name; it.dirId = site.dirId }
        return JSONObject().put("ok", true).put("moved", list.size)
    }

    private fun deletePhotos(u: User, j: JSONObject, restore: Boolean): JSONObject {
        val list = ids(j).map { photo(it) }
        list.firstOrNull { !canDelete(u, it) }?.let { fail(403, "无权${if (restore) "恢复" else "删除"}照片 ${it.file}") }
        list.forEach { it.deleted = !restore }
        return JSONObject().put("ok", true).put("count", list.size)
    }

    private fun photoBytes(u: User, file: String): Bytes {
        val p = photos.values.firstOrNull { it.file == file } ?: fail(404, "照片不存在")
        if (!canSee(u, p)) fail(403, "无权查看这张照片")
        return Bytes("image/jpeg", p.bytes)
    }

    private fun photoNames(u: User, names: String): JSONArray = JSONArray(names.split(',').filter { it.isNotBlank() }.map { n ->
        val found = photos.values.filter { !it.deleted && (it.file == n || it.file.substringAfterLast('/') == n) }
        val p = found.firstOrNull { canSee(u, it) } ?: found.firstOrNull()
        JSONObject().put("file", n).put("exists", p != null).put("can_see", p != null && canSee(u, p))
            .put("by", p?.by ?: "").put("by_name", p?.let { users[it.by]?.name } ?: "").put("dir_id", p?.dirId ?: "")
    })

    /** Visible photos taken since 00:00 of (days - 1) days ago, by site. */
    private fun photoStats(u: User, days: Int): JSONObject {
        val from = LocalDate.now().minusDays((days - 1).coerceAtLeast(0).toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val bySite = photos.values.filter { !it.deleted && it.time >= from && canSee(u, it) }.sortedByDescending { it.time }
            .groupBy { it.place }.map { (place, list) ->
                val dir = dirs[list.first().dirId]
                JSONObject().put("place", place).put("district", dir?.let { dirs[it.parentId]?.name } ?: "").put("town", dir?.name ?: "")
                    .put("team", teamOf(users[list.first().by])).put("total", list.size)
                    .put("dates", JSONArray(list.map { day(it.time) }.distinct().sorted()))
                    .put("by", JSONArray(list.groupBy { it.by }.map { (phone, l) ->
                        JSONObject().put("phone", phone).put("name", users[phone]?.name ?: "").put("count", l.size) }))
            }
        return JSONObject().put("bySite", JSONArray(bySite))
    }

    private fun stats(u: User): JSONObject {
        val live = photos.values.filter { !it.deleted }
        return JSONObject().put("photo_count", live.size).put("total_size", live.sumOf { it.bytes.size.toLong() })
            .put("location_count", sites.size).put("member_count", users.size).put("marked_count", live.count { it.marked })
            .put("recycle_count", photos.size - live.size).put("hier_fingerprint", fingerprint()).put("dir_count", dirs.size)
            .put("ungrouped_count", live.count { it.dirId.isEmpty() }).put("max_depth", dirs.keys.maxOfOrNull { depthOf(it) } ?: 0)
            .put("view_scope", viewScope(u)).put("delete_scope", deleteScope(u))
    }

    private fun locStats(u: User): JSONObject {
        val seen = photos.values.filter { !it.deleted && canSee(u, it) }
        return JSONObject().put("photo_count", seen.size).put("total_size", seen.sumOf { it.bytes.size.toLong() })
            .put("location_count", sites.size).put("hier_fingerprint", fingerprint()).put("dir_count", dirs.size)
            .put("view_scope", viewScope(u)).put("delete_scope", deleteScope(u))
    }

    // ---- problem records ----
    private fun mayEdit(u: User, i: Issue) = u.role == "admin" || i.by == u.phone

    private fun issueJson(i: Issue) = JSONObject().put("id", i.id).put("title", i.title).put("content", i.content)
        .put("images", JSONArray(i.images)).put("pinned", i.pinned).put("fixed", i.fixed)
        .put("created_at", i.createdAt).put("updated_at", i.updatedAt)

    /** No id (or blank): create; otherwise update that issue. */
    private fun saveIssue(u: User, j: JSONObject): JSONObject {
        val now = fmt(System.currentTimeMillis())
        val images = j.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList()
        val id = j.optString("id")
        val issue = if (id.isBlank()) Issue("${++seq}", u.phone, "", "", emptyList(), false, false, now, now).also { issues[it.id] = it }
                    else issues[id]?.takeIf { mayEdit(u, it) } ?: fail(404, "问题记录不存在")
        issue.title = j.optString("title"); issue.content = j.optString("content"); issue.images = images
        issue.pinned = j.optBoolean("pinned"); issue.fixed = j.optBoolean("fixed"); issue.updatedAt = now
        return issueJson(issue)
    }

    /** Deleting an issue removes its images (those no other issue uses). */
    private fun deleteIssue(u: User, id: String): JSONObject {
        val issue = issues[id]?.takeIf { mayEdit(u, it) } ?: fail(404, "问题记录不存在")
        issues.remove(id)
        issue.images.filter { img -> issues.values.none { img in it.images } }.forEach { issueImages.remove(it) }
        return JSONObject().put("ok", true)
    }

    private fun issueImage(u: User, parts: Map<String, Part>): JSONObject {
        val file = parts["file"]?.takeIf { it.data.isNotEmpty() } ?: fail(400, "缺少图片文件")
        val name = "${++seq}_" + (file.filename ?: "img.jpg").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        issueImages[name] = file.data
        return JSONObject().put("file", name).put("by", u.phone)
    }

    // ---- watermark templates and logos ----
    private fun wmState(): JSONObject = JSONObject().put("templates", wmTemplates).put("selected", wmSelected).put("rev", wmRev)
        .apply { wmAddrLevels?.let { put("addrLevels", it) } }

    private fun pushTemplates(j: JSONObject): JSONObject {
        wmTemplates = j.optJSONArray("templates") ?: fail(400, "templates 需为数组")
        wmSelected = j.optString("selected")
        if (j.has("addrLevels")) wmAddrLevels = j.optString("addrLevels")
        wmRev = maxOf(wmRev + 1, System.currentTimeMillis())
        return JSONObject().put("rev", wmRev)
    }

    /** Merges the keys sent; a data-URI logo is also kept as bytes under a ref served by /api/logo/<ref>. */
    private fun saveTeamLogo(j: JSONObject): JSONObject {
        var ref = ""
        if (j.has("logo")) {
            val logo = j.optString("logo")
            if (logo.startsWith("data:")) {
                val data = runCatching { Base64.getMimeDecoder().decode(logo.substringAfter(",")) }.getOrNull() ?: fail(400, "logo 不是有效的 data URI")
                ref = "logo" + sha1(data).take(12)
                logos[ref] = data
            }
            teamLogo.put("logo", logo)
        }
        if (j.has("logo_alpha")) teamLogo.put("logo_alpha", j.optInt("logo_alpha"))
        if (j.has("logo_size")) teamLogo.put("logo_size", j.optInt("logo_size"))
        if (j.has("logo_on")) teamLogo.put("logo_on", j.optBoolean("logo_on"))
        return JSONObject(teamLogo.toString()).put("ok", true).put("ref", ref)
    }

    // ---- version, APK, storage ----
    private fun apkFile(): File? = System.getProperty("stub.apk")?.takeIf { it.isNotBlank() }?.let { File(it) }?.takeIf { it.isFile }

    private fun version(r: Req): JSONObject {
        val file = apkFile()?.name ?: ""
        return JSONObject().put("code", (System.getProperty("stub.version.code") ?: "0").toInt())
            .put("name", System.getProperty("stub.version.name", "")).put("notes", System.getProperty("stub.version.notes", ""))
            .put("file", file).put("url", if (file.isEmpty()) "" else "${r.base}/apk/${enc(file)}")
    }

    /** The offered APK, whole or one byte range ("bytes=a-b", "bytes=a-", "bytes=-n"). */
    private fun apk(r: Req) {
        val f = apkFile()?.takeIf { it.name == r.path.removePrefix("/apk/") } ?: fail(404, "没有这个安装包")
        val data = f.readBytes()
        val range = Regex("bytes=(\\d*)-(\\d*)").find(r.header("Range"))
        r.ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (range == null) return send(r.ex, 200, "application/vnd.android.package-archive", data)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) (data.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val end = if (a.isEmpty() || b.isEmpty()) data.size - 1 else minOf(b.toLong(), data.size - 1L).toInt()
        if (start >= data.size || end < start) {
            r.ex.responseHeaders.set("Content-Range", "bytes */${data.size}")
            return send(r.ex, 416, "application/json; charset=utf-8", JSONObject().put("error", "Range 超出范围").toString().toByteArray())
        }
        r.ex.responseHeaders.set("Content-Range", "bytes $start-$end/${data.size}")
        send(r.ex, 206, "application/vnd.android.package-archive", data.copyOfRange(start, end + 1))
    }

    private fun storageStatus(): JSONObject {
        val photoBytes = photos.values.sumOf { it.bytes.size.toLong() }
        val other = issueImages.values.sumOf { it.size.toLong() } + logos.values.sumOf { it.size.toLong() }
        return JSONObject().put("mode", "local").put("oss_enabled", false).put("bucket", "").put("oss_domain", "")
            .put("server_online", true).put("oss_online", false).put("cloud_bytes", 0L).put("cloud_count", 0)
            .put("local_bytes", photoBytes).put("local_count", photos.size).put("pending_count", 0)
            .put("disk_bytes", photoBytes + other).put("total_bytes", photoBytes).put("total_count", photos.size)
    }
}
