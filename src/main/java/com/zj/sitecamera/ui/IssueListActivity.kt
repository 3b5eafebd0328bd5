/*
 * Shows the locally stored issue records as cards, with unfixed items first and fixed items last,
 * and pushes single records to the server on demand. On every resume, reload reads IssueStore on
 * the IO dispatcher. When a token is present, it copies the server's fixed flag onto local items
 * matched by serverId. It then fills the shared list on the main thread and calls render. Menu
 * actions change an item in place, then persist saves the sorted list and reloads, so the screen
 * is always redrawn from storage. Upload sends missing screenshots first, then the record, and
 * keeps the server id it gets back.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.IssueStore
import com.zj.sitecamera.util.UiKit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 使用问题记录：数据本机即时可见；「上传」才推到服务端。
 */
class IssueListActivity : BaseActivity() {

    private lateinit var binding: ActivityManageBinding
    /**
     * The in-memory copy from the last reload, written only on the main thread. Items are shared
     * references, so menu actions change them directly and persist or upload writes the whole list
     * back.
     */
    private val list = mutableListOf<IssueStore.Item>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "使用问题记录"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE

        binding.btnFab.visibility = View.VISIBLE
        binding.btnFab.text = "＋ 记一条"
        // Passing null starts the editor without a local_id extra, which opens a blank new record.
        binding.btnFab.setOnClickListener { open(null) }
    }

    /**
     * Reloading on every resume makes edits saved in IssueEditActivity appear as soon as the user
     * returns.
     */
    override fun onResume() { super.onResume(); reload() }

    /** 读本机 + 若已登录按服务端同步已修复状态，然后刷新。 */
    private fun reload() {
        lifecycleScope.launch(Dispatchers.IO) {
            val local = IssueStore.load(this@IssueListActivity)
            // The server is asked only when a token is present. A failed fetch gives null from
            // getOrNull and leaves the local data unchanged.
            if (Prefs.token.isNotBlank()) {
                val remote = ApiClient.fetchIssues().getOrNull()
                if (remote != null) {
                    val remoteMap = remote.associateBy { it.id }
                    var changed = false
                    // Only the fixed flag comes from the server, matched through serverId. Title,
                    // content and pinned stay local, and an item whose serverId matches no remote
                    // id keeps its own flag.
                    local.forEach {
                        val r = remoteMap[it.serverId]
                        if (r != null && r.fixed != it.fixed) { it.fixed = r.fixed; changed = true }
                    }
                    // Storage is rewritten only when at least one flag actually differed.
                    if (changed) IssueStore.save(this@IssueListActivity, local)
                }
            }
            // The list is replaced on the main thread before render, so render never sees a
            // half-filled list.
            withContext(Dispatchers.Main) { list.clear(); list.addAll(local); render() }
        }
    }

    private fun render() {
        // Every render rebuilds the whole content area from scratch, so nothing from the previous
        // layout survives.
        val root = binding.content; root.removeAllViews()
        // The filters below keep IssueStore's sorted order within each group.
        val data = IssueStore.sorted(list)
        if (data.isEmpty()) {
            val c = UiKit.card(root); c.addView(TextView(this).apply {
                text = "还没有记录。\n遇到问题随时点右下角「＋ 记一条」，写清现象并配截图，\n以后修问题前先来这里翻。"
                textSize = 13f; setTextColor(getColor(R.color.sub))
                setLineSpacing(dp(5).toFloat(), 1f); gravity = android.view.Gravity.CENTER
                setPadding(dp(16), dp(34), dp(16), dp(34))
            }); return
        }
        val active = data.filter { !it.fixed }     // 处理中
        val done = data.filter { it.fixed }        // 已修复（排在最后）
        // 数量统计
        root.addView(TextView(this).apply {
            text = "处理中 ${active.size} 条 · 已修复 ${done.size} 条"
            textSize = 11.5f; setTextColor(getColor(R.color.sub))
            setPadding(dp(16), dp(14), dp(16), dp(4))
        })
        // Shown only when every record is fixed, so the list does not start with an empty gap.
        if (active.isEmpty() && done.isNotEmpty()) {
            val c = UiKit.card(root); c.addView(TextView(this).apply {
                text = "处理中的都清零了 🎉"; textSize = 13f; setTextColor(getColor(R.color.sub))
                gravity = android.view.Gravity.CENTER; setPadding(dp(16), dp(24), dp(16), dp(24))
            })
        }
        // buildCard 通过 UiKit.card 自行挂到 content 上
        active.forEach { buildCard(it) }
        // The green header and the fixed cards come after all active cards because buildCard
        // attaches each card to content as it is created.
        if (done.isNotEmpty()) {
            root.addView(TextView(this).apply {
                text = "已修复"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.parseColor("#2E7D32"))
                setPadding(dp(16), dp(18), dp(16), dp(6))
            })
            done.forEach { buildCard(it) }
        }
    }

    private fun buildCard(item: IssueStore.Item): LinearLayout {
        val blue = getColor(R.color.blue); val green = Color.parseColor("#2E7D32")
        // UiKit.card already attaches the card to content. The cast relies on it having given the
        // card margin-capable layout params.
        val card = UiKit.card(binding.content).apply { setPadding(dp(14), dp(12), dp(14), dp(12)); (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(10) }
        // 头部：置顶/已修复标签 + 标题 + 更多
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        if (item.pinned) head.addView(TextView(this).apply {
            text = "置顶"; textSize = 10.5f; setTextColor(Color.WHITE)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = GradientDrawable().apply { setColor(Color.parseColor("#FF9500")); cornerRadius = dp(8).toFloat() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(7) }
        })
        if (item.fixed) head.addView(TextView(this).apply {
            text = "已修复"; textSize = 10.5f; setTextColor(Color.WHITE)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = GradientDrawable().apply { setColor(green); cornerRadius = dp(8).toFloat() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(7) }
        })
        head.addView(TextView(this).apply {
            text = item.title.ifBlank { "未命名问题" }; textSize = 15.5f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(getColor(R.color.ink)); maxLines = 2
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        })
        head.addView(android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_more_dots); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            contentDescription = "选项"
            val s = dp(19); layoutParams = LinearLayout.LayoutParams(s, s).apply { marginStart = dp(8) }
            setOnClickListener { itemMenu(item) }
        })
        card.addView(head)
        if (item.content.isNotBlank()) card.addView(TextView(this).apply {
            text = item.content; textSize = 12.5f; setTextColor(getColor(R.color.sub))
            maxLines = 3; ellipsize = android.text.TextUtils.TruncateAt.END
            setLineSpacing(dp(3).toFloat(), 1f); setPadding(0, dp(8), 0, 0)
        })
        if (item.images.isNotEmpty()) {
            val strip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, 0) }
            // At most five thumbnails are shown. A thumbnail that IssueStore cannot produce is
            // skipped, so the strip can hold fewer than five.
            item.images.take(5).forEach { n ->
                val bm = IssueStore.thumb(this, n) ?: return@forEach
                strip.addView(android.widget.ImageView(this).apply {
                    setImageBitmap(bm); scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    val s = dp(58); layoutParams = LinearLayout.LayoutParams(s, s).apply { marginEnd = dp(7) }
                    background = GradientDrawable().apply { setColor(0xFFE9EEF3.toInt()); cornerRadius = dp(8).toFloat() }
                    clipToOutline = true; outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                })
            }
            // For example, eight images give up to five thumbnails plus a "+3" label.
            if (item.images.size > 5) strip.addView(TextView(this).apply {
                text = "+${item.images.size - 5}"; textSize = 12f; setTextColor(getColor(R.color.sub))
                gravity = android.view.Gravity.CENTER
            })
            card.addView(strip)
        }
        // 底部：时间 + 同步状态
        val foot = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(0, dp(10), 0, 0) }
        foot.addView(TextView(this).apply {
            // The count uses every image, not just the thumbnails shown above.
            text = "创建 ${fmtTime(item.createdAt)} · 修改 ${fmtTime(item.updatedAt)}" +
                   (if (item.images.isNotEmpty()) " · ${item.images.size} 张图" else "")
            textSize = 11f; setTextColor(getColor(R.color.sub))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        })
        foot.addView(TextView(this).apply {
            // A fixed item shows the green badge in place of the uploaded or not-uploaded status.
            if (item.fixed) {
                text = "已修复"; textSize = 10.5f; setTextColor(Color.WHITE)
                setPadding(dp(7), dp(2), dp(7), dp(2))
                background = GradientDrawable().apply { setColor(green); cornerRadius = dp(9).toFloat() }
            } else {
                text = if (item.synced()) "已上传" else "未上传"; textSize = 10.5f
                setTextColor(if (item.synced()) blue else Color.parseColor("#FF9500"))
                setPadding(dp(7), dp(2), dp(7), dp(2))
                background = GradientDrawable().apply { setColor(if (item.synced()) 0xFFE8F1FF.toInt() else 0xFFFFF3E0.toInt()); cornerRadius = dp(9).toFloat() }
            }
        })
        card.addView(foot)
        // Fixed cards do not open the editor. The user must first undo the fixed mark through the
        // menu.
        if (!item.fixed) card.setOnClickListener { open(item) }
        return card
    }

    /**
     * Times of zero or less show a dash. Otherwise the format gives, for example, "03-07 14:05".
     */
    private fun fmtTime(ms: Long): String = if (ms <= 0) "—"
        else java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date(ms))

    private fun open(item: IssueStore.Item?) {
        startActivity(Intent(this, IssueEditActivity::class.java).apply {
            // The editor uses local_id to load the existing record instead of starting a new one.
            if (item != null) putExtra(IssueEditActivity.EXTRA_ID, item.localId)
        })
    }

    /** 卡片右上角 … 的动作菜单：编辑 / 置顶 / 上传 / 标记已修复 / 删除 */
    private fun itemMenu(item: IssueStore.Item) {
        // The two arrays have different lengths and orders, and the when branches below index into
        // them by position. For a fixed item, which = 2 is delete; for an active item, 2 is
        // upload.
        val options = if (item.fixed)
            arrayOf("取消已修复", if (item.pinned) "取消置顶" else "置顶", "删除")
        else
            arrayOf("编辑", if (item.pinned) "取消置顶" else "置顶", "上传服务端", "标记已修复", "删除")
        AlertDialog.Builder(this).setTitle(item.title.ifBlank { "未命名问题" })
            .setItems(options) { _, which ->
                if (item.fixed) when (which) {
                    0 -> toggleFixed(item, false)
                    1 -> togglePin(item)
                    else -> confirmDelete(item)
                } else when (which) {
                    0 -> open(item)
                    1 -> togglePin(item)
                    2 -> upload(item)
                    3 -> toggleFixed(item, true)
                    else -> confirmDelete(item)
                }
            }.setNegativeButton("取消", null).show()
    }

    private fun togglePin(item: IssueStore.Item) {
        item.pinned = !item.pinned
        persist()
        Toast.makeText(this, if (item.pinned) "已置顶" else "已取消置顶", Toast.LENGTH_SHORT).show()
    }

    /** 标记/取消已修复，并把已上传项的状态同步到服务端（best-effort）。 */
    private fun toggleFixed(item: IssueStore.Item, fixed: Boolean) {
        // The local save and redraw happen first, so the screen updates even if the server call
        // below never succeeds. No reload here: its fetch could read the server's old flag before
        // the push below lands and undo the change.
        item.fixed = fixed; IssueStore.save(this, IssueStore.sorted(list)); render()
        Toast.makeText(this, if (fixed) "已标记为已修复" else "已取消已修复标记", Toast.LENGTH_SHORT).show()
        // 已上传（有 serverId）才同步；失败不打扰，下次「上传」会带上最新状态
        if (item.serverId.isNotBlank()) lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // The whole record is sent, including its pinned state and remote image list, not
                // just the fixed flag.
                ApiClient.saveIssue(ApiClient.Issue(item.serverId, item.title, item.content,
                    item.remoteImages.toList(), item.pinned, item.fixed))
            }
        }
    }

    private fun confirmDelete(item: IssueStore.Item) {
        AlertDialog.Builder(this).setTitle("删除这条记录？")
            .setMessage("删除后本机记录与截图都会清掉（服务端已上传的仍然保留）。")
            .setPositiveButton("删除") { _, _ ->
                IssueStore.remove(this, list, item); render(); Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("取消", null).show()
    }

    /** 保存改动并重排刷新。 */
    private fun persist() { IssueStore.save(this, IssueStore.sorted(list)); reload() }

    /** 把这条连同未上传截图一起推服务端。 */
    private fun upload(item: IssueStore.Item) {
        // Without a token the upload stops here, before any network call.
        if (Prefs.token.isBlank()) { Toast.makeText(this, "先登录管理员账号", Toast.LENGTH_SHORT).show(); return }
        Toast.makeText(this, "正在上传…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            for (i in item.images.indices) {
                // remoteImages is read as parallel to images by index. With four images and two
                // remote entries, only indexes 2 and 3 are uploaded.
                if (i < item.remoteImages.size) continue
                val file = IssueStore.imgFile(this@IssueListActivity, item.images[i]); if (!file.exists()) continue
                val up = ApiClient.uploadIssueImage(file.readBytes(), item.images[i])
                // A failed screenshot stops the run before the record is saved. URLs already
                // appended during this run remain in the item's list in memory.
                if (up.isFailure) { Toast.makeText(this@IssueListActivity, "截图上传失败：" + up.exceptionOrNull()?.message, Toast.LENGTH_LONG).show(); return@launch }
                item.remoteImages.add(up.getOrDefault(""))
            }
            // The current serverId is sent together with the full remote image list.
            val saved = ApiClient.saveIssue(ApiClient.Issue(item.serverId, item.title, item.content, item.remoteImages.toList(), item.pinned, item.fixed))
            if (saved.isSuccess) {
                // Storing the returned id lets later fixed toggles reach the server and lets
                // reload match this item to its remote copy.
                item.serverId = saved.getOrThrow().id
                IssueStore.save(this@IssueListActivity, IssueStore.sorted(list))
                Toast.makeText(this@IssueListActivity, "已上传到服务端", Toast.LENGTH_SHORT).show()
                reload()
            }
            // Expired logins get their own message. Any other failure shows the error text.
            saved.exceptionOrNull()?.let { e ->
                if (ApiClient.isAuthError(e)) Toast.makeText(this@IssueListActivity, "登录已过期，重新登录后再试", Toast.LENGTH_LONG).show()
                else Toast.makeText(this@IssueListActivity, "上传失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(19) is 52.25, which
     * becomes 52.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
