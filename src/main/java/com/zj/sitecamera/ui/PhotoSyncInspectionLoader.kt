/*
 * Builds the inspection view for the last period days from two sources, server photo stats and the
 * local pending-upload queue, grouped by district and then by place. Both sources are folded into
 * one shared district → place map of Quads, in the order server stats first, then the queue.
 * Locations stored in the local database that have no photos are then attached to each district as
 * an unchecked list. Only at the end does it switch to the main thread to hand the districts, the
 * unclassified sites and the summary to the activity.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.App
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.DirStore
import com.zj.sitecamera.util.PhotoSync
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 巡检数据加载：服务器统计 + 本地待上传队列合并，按所在区分组（区为空的归入未分类）。 */
internal class PhotoSyncInspectionLoader(
    private val period: Int,
    private val activity: PhotoSyncActivity,
) {
    /**
     * Runs on the caller's dispatcher. Server stats are empty when there is no token or when the
     * fetch fails, so the queue alone can still fill the view.
     */
    suspend fun load() {
        // 最近 period 天
        val stats: List<ApiClient.SiteStatItem> = if (Prefs.token.isBlank()) emptyList()
        else ApiClient.fetchPhotoStats(period).getOrNull() ?: emptyList()

        // Town is the directory node's own name and district is its parent's name. An unknown
        // dirId gives "".
        val nodes = DirStore.load().associateBy { it.id }
        fun townOf(dirId: String) = nodes[dirId]?.name ?: ""
        fun districtOf(dirId: String) = nodes[nodes[dirId]?.parentId]?.name ?: ""

        // townMap：地点 -> 乡镇（来自服务器统计）
        val townMap = HashMap<String, String>()

        // agg：district -> place -> Quad(uploaded, pending, dateSet, byMap{name->count})
        val agg = LinkedHashMap<String, MutableMap<String, PhotoSyncActivity.Quad<Int, Int, MutableSet<String>, MutableMap<String, Int>>>>()

        // 1. 已上传（服务器 stats）
        for (it in stats) {
            if (it.place == PhotoSync.UNMATCHED) continue
            // A blank town is not recorded, and a later stat for the same place overwrites the
            // town.
            if (it.town.isNotBlank()) townMap[it.place] = it.town
            val sub = agg.getOrPut(it.district) { LinkedHashMap() }
            // In each Quad, first is the uploaded count, second the pending count, third the set
            // of dates and fourth the per-person counts.
            val q = sub.getOrPut(it.place) {
                PhotoSyncActivity.Quad(
                    0,
                    0,
                    LinkedHashSet(),
                    LinkedHashMap()
                )
            }
            q.third.addAll(it.dates)
            for (b in it.by) {
                // Falls back to the phone number when the name is blank. Entries with the same key
                // are summed.
                val name = b.name.ifBlank { b.phone }
                q.fourth[name] = (q.fourth[name] ?: 0) + b.count
            }
            // The new Quad carries the updated count but reuses the same date set and person map,
            // which were already mutated above.
            sub[it.place] =
                PhotoSyncActivity.Quad(q.first + it.total, q.second, q.third, q.fourth)
        }

        // 2. 本地待上传队列（纳入统计）
        // 先算阈值（period - 1 天前 0 点）
        val thr = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // For example, period 7 gives midnight six days ago, so today plus the six days before
            // it are counted.
            add(Calendar.DAY_OF_YEAR, -(period - 1))
        }.timeInMillis
        for (it in PhotoSync.queue(activity)) {
            val ms = if (it.takenMs > 0) it.takenMs else activity.parseTakenMs(it.taken)
            // Items with a non-positive time or a time before the threshold are dropped.
            if (ms <= 0 || ms < thr) continue
            if (it.place == PhotoSync.UNMATCHED) continue
            // A queue item whose directory has no parent gets district "", so it ends up in the
            // unclassified list.
            val district = districtOf(it.dirId)
            val sub = agg.getOrPut(district) { LinkedHashMap() }
            val q = sub.getOrPut(it.place) {
                PhotoSyncActivity.Quad(
                    0,
                    0,
                    LinkedHashSet(),
                    LinkedHashMap()
                )
            }
            // Each queued photo counts as one pending photo for the current user, who is named "我"
            // when Prefs.userName is blank.
            q.third.add(activity.ymdOf(ms))
            val name = Prefs.userName.ifBlank { "我" }
            q.fourth[name] = (q.fourth[name] ?: 0) + 1
            sub[it.place] =
                PhotoSyncActivity.Quad(q.first, q.second + 1, q.third, q.fourth)
        }

        // 非管理员只看 teamPath 第三段（所在区）
        val groupsFiltered = Prefs.teamPath.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        // A null value means no district filter. This happens for admins, and also when teamPath
        // has fewer than three non-empty segments. For example, "/a/b/c" gives "c".
        val myDistrict: String? =
            if (Prefs.isAdmin) null else groupsFiltered.getOrNull(2)

        // 3. 全量地点
        val allLocs = try {
            // If the query fails, the location list is empty, so no district gets unchecked
            // locations.
            App.db.locationDao().allOnce()
        } catch (e: Exception) {
            emptyList()
        }
        val locTown = HashMap<String, String>()
        for (l in allLocs) if (l.name.isNotBlank()) locTown[l.name] = townOf(l.dirId)
        // 全量地点按所在区分组：district -> (乡镇, 地点) 列表
        val locsByDistrict = LinkedHashMap<String, MutableList<Pair<String, String>>>()
        for (l in allLocs) {
            // Skips locations with a blank name, the unmatched name, a blank district or another
            // district. Within a district, only the first location with a given name is kept.
            if (l.name.isBlank() || l.name == PhotoSync.UNMATCHED) continue
            val d = districtOf(l.dirId)
            if (d.isBlank()) continue
            if (myDistrict != null && d != myDistrict) continue
            val list = locsByDistrict.getOrPut(d) { mutableListOf() }
            if (list.any { it.second == l.name }) continue
            list.add(townOf(l.dirId) to l.name)
        }

        // 转 InsDistrict，工点内按人员出勤数降序
        val districts = ArrayList<PhotoSyncActivity.InsDistrict>()
        var unclassified = ArrayList<PhotoSyncActivity.InsSite>()
        var totSites = 0
        var totUp = 0
        for ((dName, placesMap) in agg) {
            val sites = ArrayList<PhotoSyncActivity.InsSite>()
            // Places are ordered by uploaded plus pending, largest first.
            for ((pName, q) in placesMap.entries.sortedByDescending { it.value.first + it.value.second }) {
                val total = q.first + q.second
                // by：累计出勤（队列成员并入 q.fourth）按降序保留
                val byMap = LinkedHashMap<String, Int>()
                for ((name, cnt) in q.fourth.entries) byMap[name] = cnt
                val pairs = byMap.entries.sortedByDescending { it.value }.map { it.key to it.value }
                sites.add(
                    PhotoSyncActivity.InsSite(
                        name = pName,
                        total = total,
                        uploaded = q.first,
                        town = townMap[pName] ?: locTown[pName] ?: "",
                        // 出勤日期：升序
                        dates = q.third.sorted(),
                        by = pairs
                    )
                )
            }
            // Unclassified sites are not filtered by myDistrict and are not counted in the totals.
            if (dName.isBlank()) {
                unclassified.addAll(sites)
            } else {
                if (myDistrict != null && dName != myDistrict) continue
                totSites += sites.size
                // totUp sums each site's total, which includes pending photos as well as uploaded
                // ones.
                totUp += sites.sumOf { it.total }
                // 无片地点（全量地点但无出勤）：不在 placesMap 即无任何出勤/未上传
                val haveInit = placesMap.keys
                // Districts are taken only from agg, so a district whose locations have no photos
                // at all gets no InsDistrict. The value is null when the district has no stored
                // locations.
                val uncheckedPairs = locsByDistrict[dName]
                    ?.filter { it.second !in haveInit }
                // 无片地点转 (乡镇, 地点列表)，乡镇为空归「其他」
                val unchecked = uncheckedPairs?.let { un ->
                    val m = LinkedHashMap<String, MutableList<String>>()
                    // For example, [("", A), ("T", B), ("", C)] becomes [("T", [B]), ("其他", [A,
                    // C])] after sorting by town string.
                    for ((t, n) in un) m.getOrPut(t.ifBlank { "其他" }) { mutableListOf() }.add(n)
                    m.entries.map { it.key to it.value }.sortedBy { it.first }
                }
                districts.add(PhotoSyncActivity.InsDistrict(dName, sites, activity.groupTowns(sites), unchecked))
            }
        }
        // Districts are ordered by name.
        if (districts.size > 1) districts.sortWith(DistrictNameComparator())
        // The last flag records whether a token was present, that is, whether server stats were
        // requested at all.
        val summary = PhotoSyncActivity.InsSummary(totSites, totUp, Prefs.token.isNotBlank())
        // 主线程提交结果
        withContext(Dispatchers.Main) {
            // UI work must happen on the main thread, so only this call is switched to
            // Dispatchers.Main.
            activity.showInspection(period, districts, unclassified, summary)
        }
    }

}
