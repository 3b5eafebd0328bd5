/*
 * Shows the locally stored site library as a collapsible directory tree and keeps it in step with
 * the server. onCreate wires up the header and a RecyclerView driven by TreeAdapter, then starts
 * two coroutines: one loads directories and builds rows, the other collects the Room location
 * flow. Sync state comes first from cached cloud counts and then from SiteSyncCheck when a token
 * exists; the count fields, inSync and syncReason are shared by recomputeSyncFromLocal,
 * refreshHeader and paintSyncButton. A sync fetches locations, may warn about server tree
 * problems, and then doSync replaces the local table and records a new baseline. Admins get
 * dialogs to add, edit and delete sites and directories, and each successful change either
 * re-syncs or reloads directories and redraws.
 */
package com.zj.sitecamera.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zj.sitecamera.App
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.LocationEntity
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityLocationsBinding
import com.zj.sitecamera.util.DirStore
import com.zj.sitecamera.util.SiteSyncCheck
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 站点库（同步 + 多层级目录树 + 管理员增删改查）。
 */
class LocationsActivity : BaseActivity() {

    /**
     * Fixed view ids let bindDir find the arrow, title and badge again on a recycled directory
     * row. UNGROUPED_KEY is the expansion key of the synthetic "未分组" group and lives in the same
     * set as real directory ids.
     */
    private companion object {
        const val DIR_ARROW_ID = 1011713
        const val DIR_TITLE_ID = 1011714
        const val DIR_BADGE_ID = 1011715
        const val UNGROUPED_KEY = "__ungrouped__"
    }

    internal lateinit var binding: ActivityLocationsBinding
    private lateinit var adapter: TreeAdapter
    /**
     * Keys of the directories that are open. Any id not in here is drawn collapsed, so the tree
     * starts closed except for what initExpandOnce adds.
     */
    private val expanded = mutableSetOf<String>()
    /**
     * Guards initExpandOnce so the default expansion is applied once per activity instance and
     * does not reopen directories the user collapsed.
     */
    private var expandInited = false
    internal var locations: List<LocationEntity> = emptyList()
    internal var dirs: List<ApiClient.DirNode> = emptyList()

    /** 云端站点数 / 目录数（由 SiteSyncCheck 拉取或缓存） */
    private var cloudLocCount: Int = -1
    /**
     * A cloudLocCount below zero means no cloud stats yet. A cloudDirCount of 0 makes
     * recomputeSyncFromLocal skip the directory comparison.
     */
    private var cloudDirCount: Int = 0
    /**
     * Compared with cloudLocCount to decide sync state. doSync sets it to the number of rows it
     * just wrote.
     */
    internal var localCount: Int = 0

    /** true=已同步 / false=待同步 / null=尚未判断 */
    internal var inSync: Boolean? = null
    /**
     * Text shown under the sync button. Null or blank hides that line.
     */
    private var syncReason: String? = null

    /**
     * The flattened tree, with one entry per visible RecyclerView line, produced by buildRows in
     * display order. Dir carries its depth for indentation and a badge text. LooseDir is the
     * single group for sites without a known directory. Site is a leaf indented one step deeper
     * than its parent.
     */
    sealed class Row {
        data class Dir(
            val dir: ApiClient.DirNode,
            val depth: Int,
            val collapsed: Boolean,
            val count: Int,
            val badge: String = ""
        ) : Row()

        data class LooseDir(
            val key: String,
            val collapsed: Boolean,
            val count: Int,
            val badge: String = ""
        ) : Row()

        data class Site(val item: LocationEntity, val depth: Int) : Row()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        val admin = Prefs.isAdmin
        findViewById<TextView>(R.id.tvNavTitle).text = if (admin) "站点管理" else "站点同步"
        findViewById<TextView>(R.id.tvNavRight).run {
            visibility = View.VISIBLE
            text = if (admin) "管理员" else "只读"
        }

        binding.btnSync.setOnClickListener { sync() }
        refreshHeader()

        // Toggling adds or removes the key and then rebuilds the whole row list; there is no
        // partial update.
        adapter = TreeAdapter(
            onToggleDir = { key ->
                if (expanded.contains(key)) expanded.remove(key) else expanded.add(key)
                rebuild()
            },
            onClickSite = { showDetail(it) }
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter

        // 只有管理员能增删站点与目录
        if (admin) {
            binding.btnAddStation.visibility = View.VISIBLE
            binding.btnAddStation.setOnClickListener { adminMenu() }
        }

        // The two coroutines run independently. rebuild uses whatever `locations` holds at that
        // moment, so this first pass may produce no rows until the location flow delivers data.
        lifecycleScope.launch {
            refreshDirs()
            rebuild()
        }
        lifecycleScope.launch {
            // collectLatest cancels a still-running applyLocations call when a newer list is
            // emitted.
            App.db.locationDao().all().collectLatest { list -> applyLocations(list) }
        }

        // onResume also fires right after onCreate, so on first start the check runs twice.
        detectSyncState()
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume, so the header reflects a token or stats obtained while
        // another screen was showing.
        detectSyncState()
    }

    /** 先用缓存的云端统计判一次；已登录时再拉取云端状态。 */
    private fun detectSyncState() {
        // A negative cached count means no cached stats, so the cached pass is skipped and the
        // current state stays.
        val savedCount = Prefs.lastCloudCount
        if (savedCount >= 0) {
            cloudLocCount = savedCount
            cloudDirCount = Prefs.lastCloudDirCount
            recomputeSyncFromLocal()
            refreshHeader()
        }
        // Without a token the remote check is skipped and only the cached result, if any, stands.
        if (Prefs.token.isBlank()) return
        lifecycleScope.launch {
            // A null result leaves the cached result unchanged.
            val r = SiteSyncCheck.check() ?: return@launch
            inSync = r.inSync
            syncReason = r.reason
            cloudLocCount = r.cloudCount
            cloudDirCount = r.cloudDirCount
            refreshHeader()
        }
    }

    /**
     * Decides sync state from counts only. With no stored hierarchy fingerprint it compares site
     * counts alone; otherwise it also compares directory counts, but only when both are positive.
     * Example: cloud 120 sites / 15 dirs against local 120 / 14 gives false with the hierarchy
     * reason, while cloud 0 dirs ignores directories and 120 / 120 counts as synced.
     */
    internal fun recomputeSyncFromLocal() {
        if (Prefs.lastHierFingerprint.isBlank()) {
            inSync = cloudLocCount == localCount
            syncReason = if (inSync != true) "站点数量不一致（云端 $cloudLocCount / 本机 $localCount）" else null
            return
        }
        // Prefers the in-memory directory list and falls back to SiteSyncCheck.localDirCount when
        // dirs has not been loaded yet.
        val localDirCount = if (dirs.isNotEmpty()) dirs.size
        else SiteSyncCheck.localDirCount()
        if (localCount != cloudLocCount) {
            inSync = false
            syncReason = "站点数量不一致（云端 $cloudLocCount / 本机 $localCount）"
        } else if (cloudDirCount > 0 && localDirCount > 0 && cloudDirCount != localDirCount) {
            inSync = false
            syncReason = "目录层级有调整（云端 $cloudDirCount 个目录 / 本机 $localDirCount 个）"
        } else {
            inSync = true
            syncReason = null
        }
    }

    internal fun refreshHeader() {
        // Shows the phone number when no user name is stored.
        val who = if (Prefs.userName.isBlank()) Prefs.userPhone else Prefs.userName
        binding.tvAccount.text = "已登录 · $who"
        binding.tvSyncTime.text = if (Prefs.lastSync.isBlank()) "尚未同步" else Prefs.lastSync

        val localDirs = if (dirs.isNotEmpty()) dirs.size
        else SiteSyncCheck.localDirCount()

        // A negative cloudLocCount shows a dash instead of a number; the directory part appears
        // only when cloudDirCount is positive.
        binding.tvCloud.text = when {
            cloudLocCount < 0 -> "云端 — 处站点"
            cloudDirCount > 0 -> "云端 $cloudLocCount 处站点 · $cloudDirCount 个目录"
            else -> "云端 $cloudLocCount 处站点"
        }
        binding.tvLocal.text = buildString {
            append("本机 $localCount 处站点")
            if (localDirs > 0) append(" · $localDirs 个目录")
        }

        // The header and button are redrawn together so the reason line always matches the current
        // inSync.
        paintSyncButton()
    }

    private fun paintSyncButton() {
        val b = binding.btnSync
        // A blank reason is treated like null, so the line is hidden rather than shown empty.
        val reason = syncReason?.takeIf { it.isNotBlank() }
        binding.tvSyncReason.apply {
            visibility = if (reason == null) View.GONE else View.VISIBLE
            text = reason ?: ""
        }
        // Only the synced state disables the button. Both false and null leave it tappable and
        // differ only in label and background.
        when (inSync) {
            true -> {
                b.text = "站点已同步"
                b.isEnabled = false
                b.alpha = 1f
                b.setTextColor(Color.WHITE)
                b.setBackgroundResource(R.drawable.bg_pill_sync_ok)
            }
            false -> {
                b.text = "⟳ 待同步"
                b.isEnabled = true
                b.alpha = 1f
                b.setTextColor(Color.WHITE)
                b.setBackgroundResource(R.drawable.bg_pill_sync_need)
            }
            null -> {
                b.text = "⟳ 同步站点库"
                b.isEnabled = true
                b.alpha = 1f
                b.setTextColor(Color.WHITE)
                b.setBackgroundResource(R.drawable.bg_pill_blue)
            }
        }
    }

    /**
     * Builds the full flattened list from the current locations, dirs and expanded set and hands
     * it to the adapter, which redraws every row.
     */
    internal fun rebuild() {
        adapter.submit(buildRows(locations))
    }

    /**
     * Groups by the stored dirId. Blank or unknown ids form their own groups here, and buildRows
     * collects those sites separately.
     */
    private fun groups(list: List<LocationEntity>): Map<String, List<LocationEntity>> =
        list.groupBy { it.dirId }

    /**
     * Picks which roots start open: any root whose name contains "公司" once whitespace is removed,
     * or else the first root. It runs once, and only after roots exist, so an empty first load
     * defers it to a later rebuild.
     */
    private fun initExpandOnce(roots: List<ApiClient.DirNode>) {
        if (expandInited || roots.isEmpty()) return
        expandInited = true
        val home = roots.filter { it.name.replace("\\s+".toRegex(), "").contains("公司") }
            .ifEmpty { roots.take(1) }
        home.forEach { expanded.add(it.id) }
    }

    /**
     * Walks the directory forest depth-first from the roots, then appends the ungrouped section.
     * Sites whose dirId is blank or not among the loaded directory ids go under LooseDir at depth
     * 1. With no sites it returns no rows at all, even when directories exist.
     */
    private fun buildRows(list: List<LocationEntity>): List<Row> {
        val rows = ArrayList<Row>()
        if (list.isEmpty()) return rows
        val byDir = groups(list)
        val known = dirs.map { it.id }.toSet()
        // Keyed by directory id. emit uses a positive entry as the badge and otherwise the site
        // count.
        val perDirCount = DirNodeGrouping(dirs).eachCount()
        val roots = DirStore.roots(dirs)
        initExpandOnce(roots)

        roots.forEach { emit(byDir, perDirCount, rows, it, 0) }

        // Sites pointing to a directory that was removed or not loaded land here instead of
        // disappearing.
        val loose = list.filter { it.dirId.isBlank() || it.dirId !in known }
        if (loose.isNotEmpty()) {
            val key = UNGROUPED_KEY
            val collapsed = key !in expanded
            // The badge counts all loose sites; for example, 3 loose sites give "3 处".
            rows += Row.LooseDir(key, collapsed, loose.size, "${loose.size} 处")
            if (!collapsed) loose.forEach { rows += Row.Site(it, 1) }
        }
        return rows
    }

    /**
     * Appends the node's row and, if it is expanded, its own sites and then its child directories,
     * each one level deeper; a collapsed node hides its whole subtree. Example: an expanded root A
     * with 2 sites and a collapsed child B yields A(0), site(1), site(1), B(1).
     */
    private fun emit(
        byDir: Map<String, List<LocationEntity>>,
        perDirCount: Map<String?, Int>,
        out: MutableList<Row>,
        node: ApiClient.DirNode,
        depth: Int
    ) {
        val dirSites = byDir[node.id] ?: emptyList()
        val collapsed = node.id !in expanded
        val selfDirCount = perDirCount[node.id] ?: 0
        // Example: a perDirCount of 4 gives "4 个"; no entry and 2 direct sites give "2 处".
        val badge = if (selfDirCount > 0) {
            "$selfDirCount 个"
        } else {
            "${dirSites.size} 处"
        }
        // count covers only the sites directly in this directory, not those in descendants.
        out += Row.Dir(node, depth, collapsed, dirSites.size, badge)
        if (collapsed) return
        dirSites.forEach { out += Row.Site(it, depth + 1) }
        DirStore.children(dirs, node.id).forEach { c ->
            emit(byDir, perDirCount, out, c, depth + 1)
        }
    }

    /** 拉取站点库，先检查服务端目录层级，再写入本机。 */
    internal fun sync() {
        // Without a token nothing is fetched, and the user is offered the login screen.
        if (Prefs.token.isBlank()) {
            needLogin("还没登录")
            return
        }
        // The button stays disabled until one of the result paths below re-enables it.
        binding.btnSync.isEnabled = false
        binding.tvSyncTime.text = "正在同步…"
        lifecycleScope.launch {
            val fetch = ApiClient.fetchLocations()
            fetch.onSuccess { list ->
                if (list.isEmpty()) {
                    binding.btnSync.isEnabled = true
                    lifecycleScope.launch(Dispatchers.IO) { App.db.locationDao().clear() }
                    rebuild(); refreshHeader()
                    Toast.makeText(
                        this@LocationsActivity,
                        "后台位置库还是空的。请在网页后台「位置信息管理」添加或导入站点。",
                        Toast.LENGTH_LONG
                    ).show()
                    return@onSuccess
                }
                // A failed health check counts as no problems, so the sync goes ahead.
                val health = ApiClient.checkTreeHealth().getOrNull()
                val probs = if (health != null) {
                    health.dirProblems + health.orgProblems
                } else emptyList()
                if (probs.isNotEmpty()) {
                    // Only the first 8 problems are listed; for example, 11 problems show 8 lines
                    // plus "…还有 3 项".
                    val preview = probs.take(8).joinToString("\n")
                    val more = if (probs.size > 8) "\n…还有 ${probs.size - 8} 项" else ""
                    // Continuing runs doSync in a new coroutine with the list already fetched;
                    // nothing is fetched again.
                    MaterialAlertDialogBuilder(this@LocationsActivity)
                        .setTitle("服务端层级架构有异常（${probs.size} 项）")
                        .setMessage("$preview$more\n\n建议先到网页后台修复后再同步，否则手机上可能显示不全。\n\n仍要继续同步吗？")
                        .setPositiveButton("继续同步") { _, _ -> lifecycleScope.launch { doSync(list) } }
                        .setNegativeButton("取消") { _, _ ->
                            binding.btnSync.isEnabled = true
                            refreshHeader()
                        }
                        // 返回键或点外部关掉对话框，同「取消」
                        .setOnCancelListener { binding.btnSync.isEnabled = true; refreshHeader() }
                        .show()
                    return@onSuccess
                }
                doSync(list)
            }
            // Both handlers are registered on the same Result, and only the matching one runs.
            fetch.onFailure { err ->
                binding.btnSync.isEnabled = true
                refreshHeader()
                // An auth error clears the stored login before asking to log in again, so later
                // checks see no token.
                if (ApiClient.isAuthError(err)) {
                    ApiClient.clearLogin()
                    needLogin("登录已过期")
                } else {
                    Toast.makeText(this@LocationsActivity, "同步失败：${err.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Replaces the local table with the fetched list, stamps the sync time and reloads
     * directories. It then treats the fetched data as the cloud state and records a baseline
     * through markSynced. clear runs before insertAll so sites removed on the server vanish
     * locally.
     */
    internal suspend fun doSync(list: List<LocationEntity>) {
        App.db.locationDao().clear()
        App.db.locationDao().insertAll(list)
        Prefs.lastSync = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())

        // Directories are reloaded before counting so dirCount matches what the rebuilt tree
        // shows.
        refreshDirs()
        val dirCount = dirs.size

        localCount = list.size
        // 同步完成后，本机与云端一致
        cloudLocCount = list.size
        cloudDirCount = dirCount
        val stats = SiteSyncCheck.refreshCloudStats()

        // 同步完成 → 本机即与云同一份，认可一次基线（刚拉到的云端指纹）
        SiteSyncCheck.markSynced(stats?.hierFingerprint ?: Prefs.lastHierFingerprint, dirCount)
        inSync = true
        syncReason = null

        rebuild(); refreshHeader()
        binding.btnSync.isEnabled = true
        // The directory count appears in the toast only when it is positive.
        val dirPart = if (dirCount > 0) "，$dirCount 个目录" else ""
        Toast.makeText(this, "已同步 ${list.size} 个站点$dirPart", Toast.LENGTH_SHORT).show()
    }

    /**
     * The positive button opens LoginActivity in login mode; cancel just closes the dialog.
     */
    private fun needLogin(title: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(
                "手机上还没有有效的登录凭证，登录后就能同步后台维护的位置库。\n\n" +
                        "登录后即可同步站点库；管理员账号还能在 App 内直接增删改站点。"
            )
            .setPositiveButton("去登录") { _, _ ->
                startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_MODE, LoginActivity.MODE_LOGIN))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------- 详情 / 编辑 / 删除 ----------

    private fun showDetail(item: LocationEntity) {
        // A radius of zero or less means the team default: serverRadius when positive, otherwise
        // the local matchRadius.
        val r = item.radius
        val radiusTxt = when {
            r > 0 -> "$r 米"
            else -> "默认 ${if (Prefs.serverRadius > 0) Prefs.serverRadius else Prefs.matchRadius} 米（团队后台设置）"
        }
        val detail = """
            位置编码：${item.code}
            经纬度：${item.lng} , ${item.lat}
            详细地址：${item.address.ifBlank { "—" }}
            匹配范围：$radiusTxt
            备注：${item.remark.ifBlank { "—" }}
        """.trimIndent()
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(item.name)
            .setMessage(if (Prefs.isAdmin) detail else "$detail\n\n（只有管理员能改站点信息）")
            .setPositiveButton("关闭", null)
        if (Prefs.isAdmin) {
            builder.setNeutralButton("编辑") { _, _ -> editStation(item) }
            builder.setNegativeButton("删除") { _, _ -> confirmDelete(item) }
        }
        builder.show()
    }

    /**
     * Uses the server result when it is a non-empty list. On failure or an empty list it falls
     * back to DirStore.load().
     */
    internal suspend fun refreshDirs() {
        val fresh = DirStore.refresh().getOrNull()
        if (!fresh.isNullOrEmpty()) {
            dirs = fresh
        } else {
            dirs = DirStore.load()
        }
    }

    private fun adminMenu() {
        MaterialAlertDialogBuilder(this)
            .setTitle("站点与目录")
            .setItems(arrayOf("新增站点", "新建目录（可多层级）", "目录管理 / 删除目录")) { _, which ->
                when (which) {
                    0 -> editStation(null)
                    1 -> newDirDialog(null)
                    2 -> dirManager()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * parent preselects the upper directory, and null means top level. The picker list is built
     * from dirs as they stood when the dialog opened.
     */
    private fun newDirDialog(parent: ApiClient.DirNode?) {
        val currentDirs = dirs
        val flat = DirStore.flatten(currentDirs)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), 0)
        }
        addLabel(box, "目录名称（如：南郑区 / 阳春镇）")
        val name = EditText(this).apply {
            hint = "目录名称"
            textSize = 14f
            setSingleLine(true)
        }
        box.addView(name)

        // An empty string means top level; the picker maps its first entry to "".
        var selectedParentId: String = parent?.id ?: ""
        addLabel(box, "上级目录")
        val pick = TextView(this).apply {
            text = if (selectedParentId.isBlank()) "（作为一级目录）"
            else DirStore.pathOf(currentDirs, selectedParentId)
            textSize = 14f
            setTextColor(getColor(R.color.ink))
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener {
                val labels = mutableListOf("（作为一级目录）")
                val ids = mutableListOf("")
                flat.forEach { (d, depth) ->
                    labels += "　".repeat(depth) + d.name
                    ids += d.id
                }
                MaterialAlertDialogBuilder(this@LocationsActivity)
                    .setTitle("选择上级目录")
                    .setItems(labels.toTypedArray()) { _, i ->
                        selectedParentId = ids[i]
                        // Inside this apply scope, text is the pick TextView's own text.
                        text = labels[i]
                    }
                    .show()
            }
        }
        box.addView(pick)

        MaterialAlertDialogBuilder(this)
            .setTitle("新建目录")
            .setView(box)
            .setPositiveButton("创建") { _, _ ->
                val n = name.text.toString().trim()
                // A blank name is rejected with a toast, and the dialog still closes because the
                // positive button dismisses it.
                if (n.isBlank()) {
                    Toast.makeText(this, "请填目录名称", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Creation goes through checkNewDir with the chosen parent id and the trimmed
                // name.
                lifecycleScope.launch { checkNewDir(selectedParentId, n) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun addLabel(box: LinearLayout, text: String) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = 12f
            setTextColor(getColor(R.color.sub))
            setPadding(0, dp(10), 0, dp(2))
        }
        box.addView(tv)
    }

    /**
     * Calls saveDir with an empty id to create the directory. On success it reloads directories,
     * re-evaluates sync state and redraws, because the directory count may now differ from the
     * cloud count.
     */
    internal suspend fun doCreateDir(name: String, parentId: String) {
        ApiClient.saveDir("", name, parentId, 0)
            .onSuccess {
                Toast.makeText(this, "已创建「$name」", Toast.LENGTH_SHORT).show()
                refreshDirs()
                recomputeSyncFromLocal()
                rebuild(); refreshHeader()
            }
            .onFailure {
                Toast.makeText(this, "创建失败：${it.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Lists each directory, indented by depth, inside a scrollable dialog; only a long press acts
     * on a row.
     */
    private fun dirManager() {
        val currentDirs = dirs
        if (currentDirs.isEmpty()) {
            Toast.makeText(this, "还没有目录，先点「新建目录」", Toast.LENGTH_SHORT).show()
            return
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), dp(0))
        }
        DirStore.flatten(currentDirs).forEach { (d, depth) ->
            val row = TextView(this).apply {
                text = "　".repeat(depth) + d.name
                textSize = 15f
                setTextColor(getColor(R.color.ink))
                setPadding(dp(6), dp(12), dp(6), dp(12))
                // A long press first shows the impact (ConfirmDeleteDir); the tree behind the
                // dialog is rebuilt once the delete succeeds.
                setOnLongClickListener {
                    lifecycleScope.launch { confirmDeleteDir(d) }
                    true
                }
            }
            box.addView(row)
        }
        val scroll = ScrollView(this).apply { addView(box) }
        MaterialAlertDialogBuilder(this)
            .setTitle("目录管理（长按可删除）")
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .show()
    }

    /**
     * Shared by add (item is null) and edit, with fields prefilled from item. The fields are read
     * only when the positive button is pressed.
     */
    private fun editStation(item: LocationEntity?) {
        if (Prefs.token.isBlank()) { needLogin("还没登录"); return }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), 0)
        }
        val code = addField(box, "站点编码（唯一，如 2601）", item?.code ?: "")
        val name = addField(box, "站点名称", item?.name ?: "")

        // Falls back to the stored directory list when the in-memory one is empty.
        var currentDirs = dirs
        if (currentDirs.isEmpty()) currentDirs = DirStore.load()
        val flat = DirStore.flatten(currentDirs)
        // An empty id means ungrouped, matching the picker's first entry.
        var selectedDirId: String = item?.dirId ?: ""
        box.addView(TextView(this).apply {
            text = "所属主目录"
            textSize = 12f
            setTextColor(getColor(R.color.sub))
            setPadding(0, dp(8), 0, dp(2))
        })
        val pick = TextView(this).apply {
            text = if (selectedDirId.isBlank()) "未分组"
            else DirStore.pathOf(currentDirs, selectedDirId)
            textSize = 14f
            setTextColor(getColor(R.color.ink))
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener {
                val labels = mutableListOf("未分组")
                val ids = mutableListOf("")
                flat.forEach { (d, depth) ->
                    labels += "　".repeat(depth) + d.name
                    ids += d.id
                }
                MaterialAlertDialogBuilder(this@LocationsActivity)
                    .setTitle("选择主目录（先在「新建目录」里添加）")
                    .setItems(labels.toTypedArray()) { _, i ->
                        selectedDirId = ids[i]
                        text = labels[i]
                    }
                    .show()
            }
        }
        box.addView(pick)

        val lng = addField(box, "经度（如 106.99）", item?.lng?.toString() ?: "")
        val lat = addField(box, "纬度（如 33.08）", item?.lat?.toString() ?: "")
        val addr = addField(box, "详细地址", item?.address ?: "")
        // A radius of zero or less shows as an empty field, which saves as 0 and so means the
        // default.
        val range = addField(box, "匹配范围（米，留空用默认）", if ((item?.radius ?: 0) > 0) item!!.radius.toString() else "")
        val remark = addField(box, "备注", item?.remark ?: "")

        MaterialAlertDialogBuilder(this)
            .setTitle(if (item == null) "新增站点" else "编辑站点")
            .setView(box)
            .setPositiveButton("保存并同步") { _, _ ->
                val cd = code.text.toString().trim()
                val nm = name.text.toString().trim()
                // Only code and name are checked here; coordinates are checked in saveStation.
                if (cd.isBlank() || nm.isBlank()) {
                    Toast.makeText(this, "编码和名称必填", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    saveStation(cd, nm, lng, lat, addr, range, remark, selectedDirId)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Parses the coordinates and radius, sends the site to the server with the code as its id, and
     * on success runs a full sync so the local table picks up the change. An empty or non-numeric
     * range becomes 0; for example, "abc" gives 0, while lng "106.99" with an empty lat is
     * rejected.
     */
    private suspend fun saveStation(
        code: String, name: String, lng: EditText, lat: EditText,
        addr: EditText, range: EditText, remark: EditText,
        dirId: String
    ) {
        val lngV = lng.text.toString().trim().toDoubleOrNull()
        val latV = lat.text.toString().trim().toDoubleOrNull()
        if (lngV == null || latV == null) {
            Toast.makeText(this, "经纬度不是数字", Toast.LENGTH_SHORT).show()
            return
        }
        val radiusV = range.text.toString().trim().toIntOrNull() ?: 0
        ApiClient.saveLocation(
            id = code, name = name,
            lng = lngV, lat = latV,
            address = addr.text.toString().trim(),
            radius = radiusV,
            remark = remark.text.toString().trim(),
            dirId = dirId
        ).onSuccess {
            Toast.makeText(this, "已保存「$name」", Toast.LENGTH_SHORT).show()
            sync()
        }.onFailure {
            Toast.makeText(this, "保存失败：${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Adds a small label and a single-line EditText prefilled with value, and returns the EditText
     * so the caller can read it later.
     */
    private fun addField(box: LinearLayout, label: String, value: String): EditText {
        val tv = TextView(this).apply {
            text = label
            textSize = 12f
            setTextColor(getColor(R.color.sub))
            setPadding(0, dp(8), 0, dp(2))
        }
        box.addView(tv)
        val et = EditText(this).apply {
            hint = label
            setText(value)
            textSize = 14f
            setSingleLine(true)
        }
        box.addView(et)
        return et
    }

    /**
     * The actual delete runs in a coroutine only after the user confirms.
     */
    private fun confirmDelete(item: LocationEntity) {
        MaterialAlertDialogBuilder(this)
            .setTitle("删除站点「${item.name}」？")
            .setMessage("会从服务器与本机同时删除；该站点已拍的照片不受影响。")
            .setPositiveButton("删除") { _, _ -> lifecycleScope.launch { removeStation(item) } }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Deletes on the server by code, then re-syncs; the local row disappears only through that
     * sync.
     */
    private suspend fun removeStation(item: LocationEntity) {
        ApiClient.deleteLocation(item.code).onSuccess {
            Toast.makeText(this, "已删除「${item.name}」", Toast.LENGTH_SHORT).show()
            sync()
        }.onFailure {
            Toast.makeText(this, "删除失败：${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deletes on the server, then reloads directories and redraws without re-syncing sites. Sites
     * whose dirId is no longer among the loaded ids then show under 未分组.
     */
    private suspend fun removeDirRow(d: ApiClient.DirNode) {
        ApiClient.deleteDir(d.id).onSuccess {
            Toast.makeText(this, "已删除「${d.name}」", Toast.LENGTH_SHORT).show()
            refreshDirs()
            recomputeSyncFromLocal()
            rebuild(); refreshHeader()
        }.onFailure {
            Toast.makeText(this, "删除失败：${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Converts dp to pixels, truncating; for example, 20 at density 2.75 gives 55.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- 树适配器 ----------

    private inner class TreeAdapter(
        val onToggleDir: (String) -> Unit,
        val onClickSite: (LocationEntity) -> Unit
    ) : RecyclerView.Adapter<TreeAdapter.VH>() {

        // The current flattened rows, replaced as a whole by submit.
        private var data: List<Row> = emptyList()

        // Every submit replaces the whole list, so all visible rows are rebound.
        @SuppressLint("NotifyDataSetChanged")
        fun submit(list: List<Row>) {
            data = list
            notifyDataSetChanged()
        }

        // Both directory kinds share view type 0 and the layout built in code; sites use
        // item_location.
        override fun getItemViewType(position: Int): Int = when (data[position]) {
            is Row.Dir, is Row.LooseDir -> 0
            is Row.Site -> 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = when (viewType) {
                1 -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location, parent, false)
                else -> makeDirView(parent.context)
            }
            return VH(view)
        }

        override fun getItemCount() = data.size

        // The LooseDir row always sits at depth 0 and toggles UNGROUPED_KEY.
        override fun onBindViewHolder(h: VH, pos: Int) {
            when (val row = data[pos]) {
                is Row.Dir -> bindDir(h, row.dir.name, row.depth, row.collapsed, row.badge) { onToggleDir(row.dir.id) }
                is Row.LooseDir -> bindDir(h, "未分组", 0, row.collapsed, row.badge) { onToggleDir(row.key) }
                is Row.Site -> bindSite(h, row.item, row.depth)
            }
        }

        // Builds a horizontal row with the arrow icon, a bold title taking the remaining width,
        // and the badge on the right.
        private fun makeDirView(ctx: android.content.Context): View {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.WHITE)
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            }
            row.addView(ImageView(ctx).apply {
                id = DIR_ARROW_ID
                setImageResource(R.drawable.ic_chev_expand)
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
            })
            row.addView(TextView(ctx).apply {
                id = DIR_TITLE_ID
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF1F2933.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = dp(8) }
            })
            row.addView(TextView(ctx).apply {
                id = DIR_BADGE_ID
                textSize = 12f
                setTextColor(getColor(R.color.sub))
            })
            return row
        }

        private fun bindDir(
            h: VH, title: String, depth: Int,
            collapsed: Boolean, badge: String, onTap: () -> Unit
        ) {
            val row = h.root as LinearLayout
            val arrow = row.findViewById<ImageView>(DIR_ARROW_ID)
            val name = row.findViewById<TextView>(DIR_TITLE_ID)
            val count = row.findViewById<TextView>(DIR_BADGE_ID)
            // The arrow is rotated 90 degrees when expanded and left unrotated when collapsed.
            arrow.rotation = if (collapsed) 0f else 90f
            name.text = title
            count.text = badge
            // The indent grows by 20dp per depth level on top of a 14dp base; for example, depth 2
            // gives 54dp of start padding.
            row.setPadding(dp(14) + depth * dp(20), dp(13), dp(14), dp(13))
            row.setOnClickListener { onTap() }
        }

        private fun bindSite(h: VH, item: LocationEntity, depth: Int) {
            // The cast requires item_location's root to be a LinearLayout.
            val root = h.root as LinearLayout
            root.setPadding(dp(14) + depth * dp(20), dp(11), dp(14), dp(11))
            root.findViewById<TextView>(R.id.tvName).text = item.name
            root.findViewById<TextView>(R.id.tvCode).text = "编码 ${item.code}"
            root.findViewById<TextView>(R.id.tvAddr).text =
                item.address.ifBlank { "${item.lng} , ${item.lat}" }
            // The layout's delete button is always hidden here; deletion goes through the detail
            // dialog.
            root.findViewById<View>(R.id.btnDelete).visibility = View.GONE
            root.setOnClickListener { onClickSite(item) }
        }

        inner class VH(val root: View) : RecyclerView.ViewHolder(root)
    }
}
