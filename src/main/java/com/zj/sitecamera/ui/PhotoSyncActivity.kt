/*
 * Shows connectivity, the upload queue and photo history, the lost-photo list, a manual sync
 * action and inspection coverage per period. build clears the content and redraws every section
 * from the activity fields and the PhotoSync store. Each async step therefore only updates fields
 * and then calls build again. onResume starts the online check, reconciles the queue with the
 * server, rebuilds, and then loads inspection data on the IO dispatcher through
 * PhotoSyncInspectionLoader. showInspection hands results to publishInspection. Results cached per
 * period in insCacheByPeriod let a period switch redraw at once while a fresh load runs.
 */
package com.zj.sitecamera.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityPhotoSyncBinding
import com.zj.sitecamera.util.PhotoSync
import com.zj.sitecamera.util.UiKit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 照片同步记录：联网检查、待上传队列 / 拍照记录 / 累计张数、已丢失清单、手动同步（自动对账），
 * 以及巡检覆盖（按周期 / 区 / 乡镇 / 站点，数据来自 PhotoSyncInspectionLoader）。
 */
class PhotoSyncActivity : BaseActivity() {

    /** 巡检聚合用四元组：已上传、待上传、出勤日期、人员张数 */
    data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    /** 一个站点：合计（含待传）、已上传、乡镇、出勤日期（升序）、人员张数（降序） */
    data class InsSite(val name: String, val total: Int, val uploaded: Int, val town: String,
                       val dates: List<String>, val by: List<Pair<String, Int>>)

    /** 一个乡镇：最近一次出勤距今天数与其站点 */
    data class InsTown(val name: String, val daysAgo: Int, val sites: List<InsSite>)

    /** 一个区：有片站点、按乡镇分组、无片站点（乡镇, 站点名） */
    data class InsDistrict(val district: String, val sites: List<InsSite>, val towns: List<InsTown>,
                           val unchecked: List<Pair<String, List<String>>>?)

    /**
     * Totals for the inspection header. loggedIn chooses between the all-districts or own-district
     * wording and the local-only notice.
     */
    data class InsSummary(val sites: Int, val uploaded: Int, val loggedIn: Boolean)

    private lateinit var binding: ActivityPhotoSyncBinding
    private var online: Boolean? = null                  // null = 检查中
    private var cloudStats: ApiClient.CloudStats? = null
    private var storage: ApiClient.StorageStatus? = null
    /**
     * True from a tap on 立即同步 until flush returns. While it is true, syncNow ignores taps and
     * build shows 同步中….
     */
    private var syncing = false

    // 巡检：所选周期（天）、各周期结果缓存、当前显示的结果（insCache 为 null = 统计中）
    var insPeriod = 7
    /**
     * Keyed by period in days (1, 7 or 30, from the chips in buildInspection). selectPeriod reads
     * it to show earlier results while reloading.
     */
    val insCacheByPeriod = HashMap<Int, Triple<List<InsDistrict>, List<InsSite>, InsSummary>>()
    var insCache: List<InsDistrict>? = null
    var insUnmatched: List<InsSite> = emptyList()
    var insSummary: InsSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoSyncBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "照片同步记录"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE
        // The first build runs before any network result, so online is null and the rows show 检查中…
        // and — placeholders.
        build()
    }

    override fun onResume() {
        super.onResume()
        checkOnline()
        lifecycleScope.launch {
            // 自动对账：服务器已有的照片移出待传队列
            val n = PhotoSync.reconcile(this@PhotoSyncActivity)
            // n counts the queued photos that reconcile found already on the server; nothing is
            // shown when it is zero.
            if (n > 0) toast("已与服务器对账：$n 张已在云端，移出待传队列")
            // The screen is rebuilt after reconcile so the queue size reflects the removed photos.
            build()
            loadInspection()
        }
    }

    private fun checkOnline() {
        lifecycleScope.launch {
            // Both fetches start concurrently and run while the online check is awaited, and build
            // runs once after all three finish. A failed fetch becomes null through getOrNull, and
            // the rows fall back to —.
            val statsD = async { fetchCloudStats() }
            val ossD = async { fetchOssStatus() }
            online = checkOnlineEntryOk()
            cloudStats = awaitCloudStats(statsD).getOrNull()
            storage = awaitOss(ossD).getOrNull()
            build()
        }
    }

    private fun loadInspection() {
        // The loader receives whatever insPeriod is current at launch.
        lifecycleScope.launch(Dispatchers.IO) { PhotoSyncInspectionLoader(insPeriod, this@PhotoSyncActivity).load() }
    }

    fun showInspection(period: Int, districts: List<InsDistrict>, unclassified: List<InsSite>, summary: InsSummary) =
        publishInspection(this, period, districts, unclassified, summary)

    private fun selectPeriod(p: Int) {
        insPeriod = p
        // A period with no cache sets insCache and insSummary to null, so buildInspection shows
        // 统计中… until the load finishes.
        val cached = insCacheByPeriod[p]
        insCache = cached?.first; insUnmatched = cached?.second ?: emptyList(); insSummary = cached?.third
        build()
        loadInspection()
    }

    private fun syncNow() {
        // Re-entry guard: a second tap during a flush does nothing.
        if (syncing) return
        // The screen is built before the launch so the row reads 同步中… while flush runs.
        syncing = true; build()
        lifecycleScope.launch {
            // A blank syncTargetDir means each photo goes to the site directory locked at capture,
            // as the row subtitle states.
            val r = PhotoSync.flush(this@PhotoSyncActivity, Prefs.syncTargetDir)
            syncing = false
            toast(r.summary())
            build()
            loadInspection()
        }
    }

    fun build() {
        val c = binding.content
        c.removeAllViews()
        val loggedIn = Prefs.token.isNotBlank()

        UiKit.groupLabel(c, "联网检查")
        UiKit.card(c).let { box ->
            UiKit.row(box, "服务器", Prefs.cloudUrl, when (online) { null -> "检查中…"; true -> "在线"; false -> "连不上" })
            // Without cloud stats, the value is — when logged in and 未登录 otherwise.
            UiKit.row(box, "登录", if (loggedIn) "${Prefs.userName.ifBlank { Prefs.userPhone }} · ${ApiClient.roleLabel(Prefs.userRole)}"
                else "未登录：照片只存本机，登录后再上传",
                cloudStats?.let { "云端可见 ${it.photoCount} 张" } ?: if (loggedIn) "—" else "未登录")
            // Both the text and the status fall back when storage is null, that is, while it is
            // loading or after the fetch failed.
            UiKit.row(box, "云端存储", storage?.let { "已存 ${it.totalCount} 张 · 服务器待处理 ${it.pendingCount} 张" },
                storage?.let { if (it.serverOnline) "正常" else "异常" } ?: "—", isLast = true)
        }

        val queue = PhotoSync.queue(this)
        UiKit.groupLabel(c, "照片同步")
        UiKit.card(c).let { box ->
            UiKit.row(box, "待上传队列", if (queue.isEmpty()) "队列已清空" else "失败的照片留在队列，可再次同步", "${queue.size} 张")
            // syncedTotal counts successful uploads made from this device, unlike the
            // cloud-visible count above.
            UiKit.row(box, "累计已同步", "本机历次上传成功的张数", "${PhotoSync.syncedTotal(this)} 张")
            if (Prefs.lastSyncError.isNotBlank()) UiKit.row(box, "最近失败原因", Prefs.lastSyncError)
            UiKit.row(box, if (syncing) "同步中…" else "立即同步",
                if (Prefs.syncTargetDir.isBlank()) "按拍照时锁定的站点目录上传" else "整批上传到指定目录",
                chevron = true, isLast = true, onClick = { syncNow() })
        }

        // Newest first: records are reversed, then the first 50 are taken.
        val records = PhotoSync.records(this).asReversed().take(50)
        UiKit.groupLabel(c, "拍照记录（最近 ${records.size} 张）")
        UiKit.card(c).let { box ->
            if (records.isEmpty()) UiKit.row(box, "还没有拍照记录", isLast = true)
            // Statuses ok, fail and lost map to their own labels and colours. Any other status
            // shows 待上传 in orange.
            records.forEachIndexed { i, r ->
                val (label, color) = when (r.status) {
                    "ok" -> "已同步" to R.color.green; "fail" -> "失败" to R.color.red
                    "lost" -> "已丢失" to R.color.lock_grey; else -> "待上传" to R.color.orange
                }
                // Only the file name after the last slash is shown, and a blank place shows
                // PhotoSync.UNMATCHED.
                UiKit.row(box, r.place.ifBlank { PhotoSync.UNMATCHED }, "${r.taken} · ${r.path.substringAfterLast('/')}", label,
                    isLast = i == records.size - 1).value.setTextColor(getColor(color))
            }
        }

        // The first line of the lost text becomes the row title and the remaining lines its
        // subtitle. The section is left out when the trimmed text is empty.
        val lost = PhotoSync.lostText(this).trim()
        if (lost.isNotEmpty()) {
            UiKit.groupLabel(c, "已丢失照片")
            UiKit.card(c).let { box ->
                UiKit.row(box, lost.lines().first(), lost.lines().drop(1).joinToString("\n"))
                // Clearing rebuilds at once, so the section disappears.
                UiKit.row(box, "清空已丢失清单", chevron = true, isLast = true, onClick = { PhotoSync.clearLost(this); build() })
            }
        }

        buildInspection(c)
    }

    private fun buildInspection(c: LinearLayout) {
        UiKit.groupLabel(c, "巡检覆盖")
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(13), 0, dp(13), dp(8)) }
        listOf(1 to "今天", 7 to "近7天", 30 to "近30天").forEach { (p, label) ->
            val on = p == insPeriod
            // The chip for the selected period is blue with white text, and tapping a chip calls
            // selectPeriod.
            bar.addView(TextView(this).apply {
                text = label; textSize = 12.5f; setPadding(dp(14), dp(7), dp(14), dp(7))
                background = GradientDrawable().apply {
                    setColor(getColor(if (on) R.color.blue else R.color.card)); cornerRadius = dp(16).toFloat()
                }
                setTextColor(if (on) Color.WHITE else getColor(R.color.ink))
                setOnClickListener { selectPeriod(p) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
        }
        c.addView(bar)
        val districts = insCache
        val sum = insSummary
        // Both the cache and the summary must be present; otherwise a single placeholder row ends
        // the section.
        if (districts == null || sum == null) { UiKit.row(UiKit.card(c), "统计中…", isLast = true); return }
        UiKit.row(UiKit.card(c), "${sum.sites} 个站点有照片，共 ${sum.uploaded} 张",
            if (sum.loggedIn) (if (Prefs.isAdmin) "全部区" else "本区") + "，含本机待上传" else "未登录：只统计本机待上传的照片", isLast = true)
        for (d in districts) {
            // The header total sums InsSite.total, so it includes photos still waiting for upload.
            UiKit.groupLabel(c, "${d.district} · ${d.sites.size} 个站点 · ${d.sites.sumOf { it.total }} 张")
            val box = UiKit.card(c)
            for (t in d.towns) {
                UiKit.row(box, t.name, if (t.daysAgo == 0) "今天有出勤" else "最近出勤 ${t.daysAgo} 天前", "${t.sites.size} 个站点")
                t.sites.forEach { siteRow(box, it) }
            }
            // A null or empty unchecked list adds no row. The count sums the site names across all
            // towns.
            d.unchecked?.takeIf { it.isNotEmpty() }?.let { un ->
                UiKit.row(box, "无照片站点 ${un.sumOf { it.second.size }} 个",
                    un.joinToString("\n") { (town, names) -> "$town：${names.joinToString("、")}" }, isLast = true)
            }
        }
        if (insUnmatched.isNotEmpty()) {
            UiKit.groupLabel(c, "未归区站点")
            UiKit.card(c).let { box -> insUnmatched.forEach { siteRow(box, it) } }
        }
    }

    /**
     * The subtitle has two lines, dates and then people. The value shows the pending part when
     * total exceeds uploaded: total 12 and uploaded 9 gives 12 张（待传 3）.
     */
    private fun siteRow(box: LinearLayout, s: InsSite) = UiKit.row(box, s.name.ifBlank { PhotoSync.UNMATCHED },
        s.dates.joinToString(" ", transform = DateTxtFormatter(this)) + "\n" + s.by.joinToString("、", transform = ByTxtFormatter),
        if (s.total > s.uploaded) "${s.total} 张（待传 ${s.total - s.uploaded}）" else "${s.total} 张")

    /** 站点按乡镇分组；久未出勤的乡镇在前，同天数按张数多的在前 */
    fun groupTowns(sites: List<InsSite>): List<InsTown> {
        // Today's date string goes through the same parseTakenMs as the site dates, so both sides
        // of the subtraction are parsed alike.
        val today = parseTakenMs(ymdOf(System.currentTimeMillis()))
        // Sites with a blank town are grouped under 其他.
        return sites.groupBy { it.town.ifBlank { "其他" } }.map { (name, list) ->
            val last = list.flatMap { it.dates }.maxOrNull()
            // Adding 43_200_000 ms (half a day) before dividing by 86_400_000 (one day) rounds to
            // the nearest whole day. A last date two days back gives (2 × 86_400_000 + 43_200_000)
            // / 86_400_000 = 2. A town with no dates gets 0. maxOrNull compares strings, which
            // matches date order for zero-padded yyyy-MM-dd values.
            val daysAgo = last?.let { ((today - parseTakenMs(it) + 43_200_000) / 86_400_000).toInt() } ?: 0
            InsTown(name, daysAgo, list.sortedWith(SiteTotalComparator()))
        }.sortedWith(TownSiteTieBreaker(TownDaysAgoComparator()))
    }

    fun parseTakenMs(taken: String): Long = PhotoSync.parseTakenMs(taken)

    /**
     * SimpleDateFormat uses the device's default time zone here, so "today" follows the phone's
     * clock setting.
     */
    fun ymdOf(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))

    /** yyyy-MM-dd → MM-dd */
    fun mdOf(ymd: String): String = ymd.substringAfter('-')

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
