package com.zj.sitecamera.api

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    suspend fun photoDelete(ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val r = JSONObject(
                post("/site-camera/photos/delete", JSONObject().put("ids", JSONArray(ids))),
            )
            // post hands back only the body, not the status, so failure is detected by an "error"
            // key rather than by the HTTP code.
            if (r.has("error")) throw RuntimeException(r.errMsg())
            Unit
        }
    }

    suspend fun photoRestore(ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val r = JSONObject(
                post("/site-camera/photos/restore", JSONObject().put("ids", JSONArray(ids))),
            )
            if (r.has("error")) throw RuntimeException(r.errMsg())
            Unit
        }
    }

    suspend fun fetchMemberCrossTeam(): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/site-camera/teams/member-cross-team")
            // Only exactly 200 counts as success here; any other 2xx is treated as a failure too.
            if (resp.code != 200) throw RuntimeException(JSONObject(resp.body).errMsg())
            // getJSONObject throws when "data" is missing, which runCatching turns into a failure.
            // A missing "enabled" reads as false.
            JSONObject(resp.body).getJSONObject("data").optBoolean("enabled")
        }
    }

    suspend fun setMemberCrossTeam(enabled: Boolean): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val r = JSONObject(
                post("/site-camera/teams/member-cross-team", JSONObject().put("enabled", enabled)),
            )
            if (r.has("error")) throw RuntimeException(r.errMsg())
            // If the reply lacks data or data.enabled, the requested value is returned as if
            // applied.
            r.optJSONObject("data")?.optBoolean("enabled", enabled) ?: enabled
        }
    }

    suspend fun fetchStorageStatus(): Result<StorageStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/site-camera/storage/status")
            if (resp.code != 200) throw RuntimeException(JSONObject(resp.body).errMsg())
            JSONObject(resp.body).getJSONObject("data").toStorageStatus()
        }
    }

    suspend fun fetchLocStats(): Result<CloudStats> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/site-camera/stats/loc")
            if (resp.code != 200) throw RuntimeException(JSONObject(resp.body).errMsg())
            val data = JSONObject(resp.body).getJSONObject("data")
            CloudStats(data.optLong("photoCount"), data.optLong("pingCount"))
        }
    }

    suspend fun fetchStats(): Result<CloudStats> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/site-camera/stats")
            if (resp.code != 200) throw RuntimeException(JSONObject(resp.body).errMsg())
            val data = JSONObject(resp.body).getJSONObject("data")
            CloudStats(data.optLong("photoCount"), data.optLong("pingCount"))
        }
    }

    suspend fun checkTreeHealth(): Result<TreeHealth> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/site-camera/tree/health")
            if (resp.code != 200) throw RuntimeException(JSONObject(resp.body).errMsg())
            val data = JSONObject(resp.body).getJSONObject("data")
            // Reads a string array field, missing fields count as empty
            fun strings(key: String): List<String> {
                val arr = data.optJSONArray(key) ?: return emptyList()
                return (0 until arr.length()).map { arr.getString(it) }
            }
            TreeHealth(strings("nameIssues"), strings("mediaOrphans"), strings("mediaDangling"))
        }
    }

    suspend fun checkDirImpact(id: String): Result<DirImpact> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = get("/site-camera/dirs/${enc(id)}/impact")
            if (resp.code != 200) throw RuntimeException(JSONObject(resp.body).errMsg())
            val data = JSONObject(resp.body).getJSONObject("data")
            // Missing counts read as 0, so an absent field looks the same as "nothing affected".
            DirImpact(
                data.optInt("folders"),
                data.optInt("files"),
                data.optInt("photos"),
                data.optInt("pings"),
                data.optInt("rfidBindings"),
                data.optInt("vehicleRecords"),
            )
        }
    }

    suspend fun fetchTeamInvites(): Result<List<TeamInvite>> = withContext(Dispatchers.IO) {
        runCatching {
            val resp =
                get("/site-camera/teams/invites")
            if (resp.code != 200) throw RuntimeException(
                JSONObject(
                    resp.body,
                ).errMsg(),
            )
            JSONObject(resp.body).let { r ->
                val data = r.getJSONObject("data")
                // A missing "invites" array yields an empty list rather than a failure.
                val arr = data.optJSONArray("invites") ?: JSONArray()
                (0 until arr.length()).map { arr.getJSONObject(it).toInvite() }
            }
        }
    }

    suspend fun setInviteCountdown(code: String, minutes: Int): Result<InviteCountdown> =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = patch(
                    "/site-camera/teams/invites/${enc(code)}/countdown",
                    JSONObject().put("minutes", minutes),
                )
                if (resp.code != 200) throw RuntimeException(
                    JSONObject(
                        resp.body,
                    ).errMsg(),
                )
                // The response body is not read. The returned countdown echoes the requested code
                // and minutes.
                OkResult.from("设置").let { InviteCountdown(code, minutes, true, it) }
            }
        }

    // ══════════════════════════════════════════════════════════════
    // 内部 HTTP
    // ══════════════════════════════════════════════════════════════

    private fun post(path: String, body: JSONObject, token: String = ""): String =
        withFailover { base ->
            val url = URL("$base$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                // With the default empty token, no Authorization header is sent. None of the calls
                // here pass one.
                if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
            }
            // The body is written before responseCode is read, since reading the code sends the
            // request. It is encoded as UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // Any non-2xx reply still comes back as text, never as an exception. If there is no
            // error body, or reading fails, the text is a synthetic {"error":{"message":"HTTP
            // <code>"}}, so callers always get parseable JSON with an "error" key.
            val text = try {
                if (code in 200..299) conn.inputStream.bufferedReader().readText()
                else conn.errorStream?.bufferedReader()?.readText() ?: "{\"error\":{\"message\":\"HTTP $code\"}}"
            } catch (_: Exception) { "{\"error\":{\"message\":\"HTTP $code\"}}" }
            conn.disconnect()
            text
        }

}
