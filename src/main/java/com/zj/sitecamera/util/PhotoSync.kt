/*
 * Keeps three JSON arrays in one private SharedPreferences file: a queue of photos waiting for
 * upload, a per-path record list with status pending, ok, fail or lost, and a list of photos whose
 * original file is gone. enqueue appends to the queue and writes a pending record. flush runs on
 * the IO dispatcher under a coroutine Mutex, uploads queue entries in order through ApiClient,
 * removes successes and stops at the first exception. reconcile takes the same lock and drops
 * entries whose file name the server already lists. stats and lostText only read the stored lists
 * to build display data.
 */
package com.zj.sitecamera.util

import android.content.Context
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地照片队列 + 同步到服务器。同时维护一份拍照记录与站点统计。
 * 队列与记录存本地 SharedPreferences；网络/鉴权出错不丢照片。
 */
object PhotoSync {
    private const val SP = "photo_sync"

    private fun sp(context: Context) = context.getSharedPreferences(SP, Context.MODE_PRIVATE)

    /** 队列里的一张待同步照片 */
    data class Item(
        val path: String,          // 原始图相对路径
        val place: String,
        val code: String,
        val lng: Double?,
        val lat: Double?,
        val address: String,
        val taken: String,         // 展示用拍摄时间
        val marked: Boolean,
        val dirId: String = "",    // 入队时锁定的服务端目录
        val takenMs: Long = 0L     // 拍摄时间毫秒（为 0 时上传前由 taken 解析）
    )

    /** 单条拍照记录（用于统计与列表） */
    data class Rec(
        val path: String,
        val place: String,
        val taken: String,
        val status: String         // pending | ok | fail | lost
    )

    /** 同步过程的回执（带说明） */
    data class SyncResult(
        val ok: Int = 0,
        val failed: Int = 0,
        val pending: Int = 0,
        val lost: Int = 0,
        val error: String = "",
        val netBlocked: Boolean = false   // 当前网络不满足「照片自动同步」设置，整批没发
    ) {
        // Branch order decides the text: an empty queue wins over everything, and a network block
        // wins over counts. For example, ok=3, failed=1 gives the "synced 3, failed 1" text. The
        // lost-only text needs ok and failed both zero, so lost=2 with failed=1 falls through to
        // the failed branch.
        fun summary(): String = when {
            pending == 0 -> "没有待同步的照片"
            netBlocked -> "当前网络不满足「照片自动同步」设置，$pending 张已留在队列"
            ok > 0 && failed == 0 -> "已同步 $ok 张"
            ok > 0 -> "已同步 $ok 张，失败 $failed 张"
            lost > 0 && ok == 0 && failed == 0 -> "$lost 张照片在本机已找不到（可能已被清理），已从待同步队列移除"
            failed > 0 -> "同步 0 张，失败 $failed 张" + (if (error.isNotBlank()) "：$error" else "")
            else -> "同步 0 张" + (if (error.isNotBlank()) "：$error" else "")
        }
    }

    // —— 队列 ——
    /** 站点名为空时统计/列表使用的分类名 */
    const val UNMATCHED = "未分类"

    fun queue(context: Context): List<Item> {
        // Unparseable stored JSON yields an empty queue instead of throwing. When keys are
        // missing, optString gives "", optBoolean gives false and taken_ms gives 0. lng and lat
        // stored as JSON null come back as Kotlin null.
        val arr = try { JSONArray(sp(context).getString("queue", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val out = ArrayList<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Item(
                    path = o.optString("path"), place = o.optString("place"), code = o.optString("code"),
                    lng = if (o.isNull("lng")) null else o.optDouble("lng"),
                    lat = if (o.isNull("lat")) null else o.optDouble("lat"),
                    address = o.optString("address"), taken = o.optString("taken"),
                    marked = o.optBoolean("marked"), dirId = o.optString("dir_id"),
                    takenMs = o.optLong("taken_ms", 0L),
                )
            )
        }
        return out
    }

    // enqueue, remove, rename and upsertRecord each read and rewrite the stored queue or records;
    // @Synchronized keeps one from writing back a copy read before another's change.
    @Synchronized fun enqueue(context: Context, item: Item) {
        // Appends to the raw stored array, so existing entries keep their order; flush uploads in
        // this order.
        val arr = try { JSONArray(sp(context).getString("queue", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        arr.put(
            JSONObject().put("path", item.path).put("place", item.place).put("code", item.code)
                .put("lng", item.lng ?: JSONObject.NULL).put("lat", item.lat ?: JSONObject.NULL)
                .put("address", item.address).put("taken", item.taken).put("marked", item.marked)
                .put("dir_id", item.dirId).put("taken_ms", item.takenMs)
        )
        sp(context).edit().putString("queue", arr.toString()).apply()
        // Runs while this method already holds the object's monitor, which is reentrant. Writing a
        // pending record here is what makes a queued photo show up in stats.
        upsertRecord(context, item.path, item.place, item.taken, "pending")
    }

    // —— 拍照记录 ——
    fun records(context: Context): List<Rec> {
        val arr = try { JSONArray(sp(context).getString("records", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val out = ArrayList<Rec>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(Rec(o.optString("path"), o.optString("place"), o.optString("taken"), o.optString("status")))
        }
        return out
    }

    private fun saveRecords(context: Context, list: List<Rec>) {
        val arr = JSONArray()
        // Only the newest 500 entries survive each save. For example, 501 records lose the first
        // one; because upsertRecord appends new paths at the end, the oldest ones are dropped.
        for (r in list.takeLast(500)) arr.put(JSONObject().put("path", r.path).put("place", r.place).put("taken", r.taken).put("status", r.status))
        sp(context).edit().putString("records", arr.toString()).apply()
    }

    @Synchronized private fun upsertRecord(context: Context, path: String, place: String, taken: String, status: String) {
        val list = records(context).toMutableList()
        // There is at most one record per path: an existing one has place, taken and status
        // replaced in place, otherwise a new one is appended.
        val idx = list.indexOfFirst { it.path == path }
        if (idx >= 0) list[idx] = Rec(path, place, taken, status) else list.add(Rec(path, place, taken, status))
        saveRecords(context, list)
    }

    data class PlaceStat(val place: String, val total: Int, val ok: Int)
    data class Stats(
        val todayPhotos: Int, val todayOk: Int, val todayFail: Int, val pending: Int,
        val stations: Int, val totalOk: Int, val byPlace: List<PlaceStat>
    )

    /** 今日统计（按站点分组）+ 历史成功总数 */
    fun stats(context: Context): Stats {
        /**
         * Today's records are found by text prefix, so only taken strings that begin with this
         * yyyy-MM-dd form count.
         */
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val recs = records(context)
        val todayRecs = recs.filter { it.taken.startsWith(today) }
        /**
         * A blank place becomes UNMATCHED, and that group is left out of the stations count.
         * Pending comes from the live queue size, not from record statuses.
         */
        val byPlace = todayRecs.groupBy { it.place }
            .map { (p, l) -> PlaceStat(p.trim().ifBlank { UNMATCHED }, l.size, l.count { it.status == "ok" }) }
            .sortedByDescending { it.total }
        return Stats(
            todayPhotos = todayRecs.size,
            todayOk = todayRecs.count { it.status == "ok" },
            todayFail = todayRecs.count { it.status == "fail" },
            pending = queue(context).size,
            stations = byPlace.count { it.place != UNMATCHED },
            totalOk = recs.count { it.status == "ok" },
            byPlace = byPlace,
        )
    }

    /**
     * Every status change funnels through upsertRecord, so it is serialized with enqueue, remove
     * and rename.
     */
    private fun markResult(context: Context, item: Item, status: String) = upsertRecord(context, item.path, item.place, item.taken, status)

    // —— 已丢失（原图已不在本机，永远补不出原图）——
    data class Lost(val path: String, val place: String, val taken: String, val takenMs: Long)

    fun lostList(context: Context): List<Lost> {
        val arr = try { JSONArray(sp(context).getString("lost", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val out = ArrayList<Lost>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(Lost(o.optString("path"), o.optString("place"), o.optString("taken"), o.optLong("taken_ms", 0L)))
        }
        return out
    }

    private fun saveLost(context: Context, list: List<Lost>) {
        val arr = JSONArray()
        for (r in list.takeLast(500)) arr.put(JSONObject().put("path", r.path).put("place", r.place).put("taken", r.taken).put("taken_ms", r.takenMs))
        sp(context).edit().putString("lost", arr.toString()).apply()
    }

    /**
     * De-duplicated by path, so a photo found missing twice is listed once; saveLost also caps the
     * list at the newest 500.
     */
    fun addLost(context: Context, item: Item) {
        val list = lostList(context).toMutableList()
        if (list.none { it.path == item.path }) list.add(Lost(item.path, item.place, item.taken, item.takenMs))
        saveLost(context, list)
    }

    /** 清空已丢失清单 */
    fun clearLost(context: Context) = sp(context).edit().remove("lost").apply()

    /** "已丢失照片"清单文案：找不到原图、无法上传的照片 */
    fun lostText(context: Context): String {
        val list = lostList(context)
        // An empty string means there is nothing to report.
        if (list.isEmpty()) return ""
        return buildString {
            appendLine("本机已丢失 ${list.size} 张（原图已不在本机，无法上传）")
            appendLine("成员：${Prefs.userName.ifBlank { "未知" }}${if (Prefs.userPhone.isBlank()) "" else "（${Prefs.userPhone}）"}")
            appendLine("—— 拍摄日期时间 / 站点名 ——")
            list.forEach {
                // A stored millisecond time is formatted to the minute. When it is 0, the stored
                // display text is used unchanged.
                val taken = if (it.takenMs > 0) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it.takenMs)) else it.taken
                appendLine("$taken\t${it.place.ifBlank { UNMATCHED }}")
            }
        }
    }

    /**
     * Writes the same keys that enqueue writes and queue() reads; a key renamed in one place has
     * to be renamed in all three.
     */
    private fun saveQueue(context: Context, items: List<Item>) {
        val arr = JSONArray()
        for (it in items) {
            arr.put(
                JSONObject().put("path", it.path).put("place", it.place).put("code", it.code)
                    .put("lng", it.lng ?: JSONObject.NULL).put("lat", it.lat ?: JSONObject.NULL)
                    .put("address", it.address).put("taken", it.taken).put("marked", it.marked)
                    .put("dir_id", it.dirId).put("taken_ms", it.takenMs)
            )
        }
        sp(context).edit().putString("queue", arr.toString()).apply()
    }

    /**
     * Drops every entry with this exact path, not only the first.
     */
    @Synchronized fun remove(context: Context, path: String) {
        saveQueue(context, queue(context).filter { it.path != path })
    }

    /** 本机改名（标 / 取消重点）：待传队列与记录跟到新文件名，队列里带上重点标记 */
    @Synchronized fun rename(context: Context, oldName: String, newName: String, marked: Boolean) {
        // The leading slash makes the match cover the whole file name. For example, oldName a.jpg
        // matches d/a.jpg but not d/ba.jpg; with newName a_m.jpg the path becomes d/a_m.jpg.
        // Records keep their status, and only queue entries take the new marked flag.
        val old = "/$oldName"
        saveQueue(context, queue(context).map { if (it.path.endsWith(old)) it.copy(path = it.path.removeSuffix(oldName) + newName, marked = marked) else it })
        saveRecords(context, records(context).map { if (it.path.endsWith(old)) it.copy(path = it.path.removeSuffix(oldName) + newName) else it })
    }

    /** 历史累计已同步张数（跨会话） */
    fun syncedTotal(context: Context): Int = sp(context).getInt("synced_total", 0)

    private fun addSynced(context: Context, n: Int) {
        // Adds to the running total read just before, so the count persists across sessions.
        sp(context).edit().putInt("synced_total", syncedTotal(context) + n).apply()
    }

    // 上传互斥：同一时刻只跑一轮 flush，避免并发读写队列互相覆盖
    private val uploadLock = Mutex()

    /**
     * 同步入口。
     * [targetDir] 非空时整批上传到该目录，否则用各条入队时锁定的目录。
     */
    suspend fun flush(context: Context, targetDir: String = ""): SyncResult {
        // Both the upload round and reconcile take uploadLock, so only one of them touches the
        // queue at a time. A second caller suspends until the first finishes and then sees the
        // remaining queue.
        return withContext(Dispatchers.IO) {
            uploadLock.withLock { flushLocked(context, targetDir) }
        }
    }

    private suspend fun flushLocked(context: Context, targetDir: String): SyncResult {
        return withContext(Dispatchers.IO) {
            // This is the queue size at the start; it is reported as pending and is not the
            // remaining count.
            val total = queue(context).size
            // 网络门禁：不满足「照片自动同步」设置就整批跳过，照片留队列
            if (!NetUtil.allowNow(context, Prefs.syncNetMode)) {
                // Nothing is sent and no record changes, so every photo keeps its queue entry and
                // its status.
                return@withContext SyncResult(pending = total, netBlocked = true)
            }
            var ok = 0; var fail = 0; var lost = 0; var error = ""
            val recoveredFails = mutableListOf<Pair<String, String>>()   // 之前失败、这次补传成功的照片（站点, 文件名）
            // The queue is read once here; remove() rewrites storage while the loop keeps walking
            // this snapshot.
            for (item in queue(context)) {
                // token 为空（登录失效）时不上传，留在队列并给出说明
                if (Prefs.token.isBlank()) {
                    // A blank token counts every entry as failed without touching the queue or
                    // records. It continues rather than breaking, so 5 queued photos give fail=5.
                    fail++
                    if (error.isBlank()) error = "登录已失效，请重新登录"
                    continue
                }
                try {
                    // 读取待上传文件，use 保证关闭流
                    val bytes = PhotoStore.openByRelPath(context, item.path)?.use { it.readBytes() }
                    // A null stream means the file cannot be read. The entry leaves the queue for
                    // good, is marked lost and is added to the lost list, and the loop moves on.
                    if (bytes == null) {
                        // 本机已找不到原图（被清理）：没法上传，移出队列别让它永远卡着，并记入已丢失清单
                        remove(context, item.path); markResult(context, item, "lost"); addLost(context, item); lost++
                        if (error.isBlank()) error = "本机找不到「${item.path.substringAfterLast('/')}」（照片已被清理，已从待同步队列移除）"
                        continue
                    }
                    // targetDir 为空时用入队时锁定的目录
                    val dirId = targetDir.ifBlank { item.dirId }
                    // Older entries stored without taken_ms get it from the display text; an
                    // unparseable text sends 0.
                    val takenMs = if (item.takenMs > 0) item.takenMs else parseTakenMs(item.taken)
                    ApiClient.uploadPhoto(bytes, item.path.substringAfterLast('/'), item.place, item.code,
                        item.lng, item.lat, item.address, item.taken, item.marked, dirId, takenMs)
                    // The old status must be read before markResult overwrites it with ok,
                    // otherwise a retry of a failed photo cannot be recognised.
                    val wasFail = records(context).firstOrNull { it.path == item.path }?.status == "fail"
                    // Removal happens only after uploadPhoto returns without throwing.
                    remove(context, item.path); markResult(context, item, "ok"); ok++
                    if (wasFail) recoveredFails.add(item.place to item.path.substringAfterLast('/'))
                } catch (e: Exception) {
                    // The photo stays queued with a fail record. The break leaves every later
                    // entry untouched and still pending for the next round.
                    fail++; markResult(context, item, "fail")    // 失败不移除队列，下次再试
                    if (error.isBlank()) error = friendlyError(e)
                    break    // 出错即停止本轮，剩余照片留在队列
                }
            }
            // 通知后端这些照片已补传成功
            for ((place, fileName) in recoveredFails) {
                // Reports are sent after the loop, and runCatching swallows any failure, so the
                // sync result does not depend on them.
                runCatching { ApiClient.reportRecovered(place, fileName) }
            }
            when {
                // When nothing was ok, failed or lost, the previous error text is left as it was.
                fail > 0 -> Prefs.lastSyncError = error                      // 仍有未传：露出失败原因
                lost > 0 -> Prefs.lastSyncError = error                      // 有条目因原图丢失被剔除：同上
                ok > 0 -> Prefs.lastSyncError = ""                           // 清除旧错误提示
            }
            if (ok > 0) addSynced(context, ok)
            // failed is capped by the queue size left after the round. After a break it is 1; with
            // a blank token and 5 entries still queued it stays 5.
            SyncResult(
                ok = ok, failed = minOf(fail, queue(context).size),
                pending = total, lost = lost, error = error,      // failed 不超过实际剩余队列
            )
        }
    }

    /** 把常见网络/服务端报错译成人话 */
    private fun friendlyError(e: Exception): String {
        // Falls back to the class name when the message is null.
        val raw = (e.message ?: e.javaClass.simpleName).trim()
        // Exception types are checked before message text, so a timeout exception maps to its own
        // text whatever its message says. Other messages longer than 40 characters are cut to 40
        // plus an ellipsis.
        return when {
            e is UnknownHostException -> "连不上服务器，请检查网络"
            e is SocketTimeoutException -> "连接超时，稍后重试"
            e is ConnectException -> "连不上服务器（服务未启动或地址不通）"
            raw.contains("401") || raw.contains("登录") || raw.contains("token", true) -> "登录已失效，请重新登录"
            raw.contains("timeout", true) -> "连接超时，稍后重试"
            else -> if (raw.length > 40) raw.take(40) + "…" else raw
        }
    }

    /**
     * 自动对账：拉取服务端已上传清单，把本地队列里**服务端已存在**（按文件名）的条目
     * 标记为成功并移出队列，返回清掉的条数。
     */
    suspend fun reconcile(context: Context): Int = withContext(Dispatchers.IO) { uploadLock.withLock {
        // Without a token it returns 0 without calling the server.
        if (Prefs.token.isBlank()) return@withLock 0
        // A failed fetch or an empty list clears nothing. The upload lock keeps a flush round from
        // rewriting the queue and records meanwhile.
        val files = ApiClient.fetchMinePhotos().getOrNull() ?: return@withLock 0
        if (files.isEmpty()) return@withLock 0
        // Only the last path segment is compared, so any local entry with the same file name
        // counts as present on the server, whatever its folder.
        val serverNames = files.mapTo(HashSet()) { it.file.substringAfterLast('/') }
        var n = 0
        for (item in queue(context)) {
            if (item.path.substringAfterLast('/') in serverNames) {
                // Read before markResult sets ok, as in the upload loop.
                val wasFail = records(context).firstOrNull { it.path == item.path }?.status == "fail"
                remove(context, item.path); markResult(context, item, "ok"); n++
                if (wasFail) runCatching { ApiClient.reportRecovered(item.place, item.path.substringAfterLast('/')) }
            }
        }
        // Entries cleared this way count toward the synced total just like uploads.
        if (n > 0) addSynced(context, n)
        n
    } }

    /** 拍摄时间文本 → 毫秒；解析不出返回 0 */
    fun parseTakenMs(taken: String): Long {
        if (taken.isBlank()) return 0
        // Patterns are tried from the longest to the shortest. When one throws or yields null, the
        // next is tried, and the first success is returned.
        for (p in listOf("yyyy-MM-dd HH:mm:ss E", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(p, Locale.CHINA).parse(taken)?.time ?: continue
            } catch (_: Exception) {
            }
        }
        // Blank text or text that no pattern accepts gives 0, which callers treat as "no time".
        return 0
    }
}
