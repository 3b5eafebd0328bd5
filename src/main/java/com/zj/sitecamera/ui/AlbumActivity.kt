/*
 * Shows cloud photos under a row of three filter chips and lets each photo be restored, have its
 * mark toggled, or be moved to the recycle bin. The chosen filter lives in one field. Tapping a
 * chip repaints the chips and reloads. load fetches through ApiClient on the lifecycle scope, then
 * render or renderTip rebuilds everything below the first child of the content container. A
 * successful photo action calls load again.
 */
package com.zj.sitecamera.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.UiKit
import kotlinx.coroutines.launch

/**
 * 相册管理：云端照片，全部 / 重点标记 / 回收站，失败时显示原因。
 */
class AlbumActivity : BaseActivity() {

    companion object { const val EXTRA_FILTER = "filter" } // all / marked / recycle

    private lateinit var binding: ActivityManageBinding
    /**
     * Holds the last successful fetch, which render reads; it is replaced only on success, so
     * after a failure the old list stays in memory while the tip is shown.
     */
    private var photos: List<ApiClient.CloudPhoto> = emptyList()
    private var filter = "all"
    /**
     * Kept so paintChips can rebuild the chip row; while it is null, paintChips does nothing.
     */
    private var chips: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "相册管理"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE
        binding.btnFab.visibility = View.GONE  // 相册没有"新建"

        // Any other extra value is ignored and the filter stays at all.
        intent?.getStringExtra(EXTRA_FILTER)?.let { if (it in setOf("all", "marked", "recycle")) filter = it }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(13), dp(10), dp(13), dp(4))
        }.also { chips = it }
        val sc = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(bar) }
        // The chip bar is added only once; paintChips swaps only its children, so the bar itself
        // is never recreated.
        binding.content.addView(sc, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        paintChips()
        load()
    }

    /**
     * Reloads on every return to the foreground; on first start this comes right after the load
     * from onCreate.
     */
    override fun onResume() { super.onResume(); load() }

    private fun paintChips() {
        val c = chips ?: return; c.removeAllViews()
        listOf("all" to "全部", "marked" to "重点标记", "recycle" to "回收站").forEach { (k, label) ->
            val on = k == filter
            c.addView(TextView(this).apply {
                text = label; textSize = 12.5f; setPadding(dp(14), dp(7), dp(14), dp(7))
                background = GradientDrawable().apply {
                    setColor(getColor(if (on) R.color.blue else R.color.bg)); cornerRadius = dp(16).toFloat()
                }
                setTextColor(if (on) Color.WHITE else getColor(R.color.ink))
                // Tapping any chip, even the active one, repaints the highlights and fetches
                // again.
                setOnClickListener { filter = k; paintChips(); load() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
        }
    }

    private fun load() {
        // Without a token no request is made, and the tip replaces the list.
        if (Prefs.token.isBlank()) { renderTip("未登录：请先用管理员账号登录"); return }
        lifecycleScope.launch {
            val recycle = filter == "recycle"
            val marked = filter == "marked"
            // filter holds one value, so recycle and marked are never both true. "all" sends both
            // false. An answer that comes after another chip was tapped is dropped.
            val asked = filter
            ApiClient.fetchPhotos("", "", "", recycle, marked).takeIf { asked == filter }?.onSuccess {
                photos = it; render()
            }?.onFailure { e ->
                renderTip(if (ApiClient.isAuthError(e)) "登录已过期，请重新登录"
                          else "读取云端照片失败：${e.message}")
            }
        }
    }

    private fun renderTip(msg: String) {
        // Clears earlier rows or tips so that repeated calls do not stack sections; child 0 is
        // kept.
        while (binding.content.childCount > 1) binding.content.removeViewAt(1)
        UiKit.groupLabel(binding.content, "提示")
        UiKit.row(UiKit.card(binding.content), msg, isLast = true)
    }

    private fun render() {
        while (binding.content.childCount > 1) binding.content.removeViewAt(1)
        val body = binding.content
        // Sizes are summed, then divided by 1024 twice, so a total of 5,242,880 prints as 5.0.
        val total = photos.sumOf { it.size } / 1024.0 / 1024.0
        UiKit.groupLabel(body, when (filter) {
            "marked" -> "重点照片 ${photos.size} 张"
            "recycle" -> "回收站 ${photos.size} 张（保留 30 天）"
            else -> "云端共 ${photos.size} 张 · " + "%.1f".format(total) + " MB"
        })
        val card = UiKit.card(body)
        // An empty list still gets a card holding one closing row, whose text is chosen by the
        // filter.
        if (photos.isEmpty()) {
            UiKit.row(card, when (filter) {
                "marked" -> "还没有重点照片"; "recycle" -> "回收站是空的"; else -> "云端还没有照片"
            }, sub = "手机上拍照后会自动上传到这里", isLast = true)
            return
        }
        // At most 100 rows are drawn, while the label counts all photos; with 250 photos, rows 0
        // to 99 appear and row 99 gets isLast.
        photos.take(100).forEachIndexed { i, p ->
            UiKit.row(card, p.place.ifBlank { "未分类" }, "${p.taken} · ${p.byName.ifBlank { "—" }}" +
                    (if (p.marked) " · ★重点" else ""),
                if (p.deleted) "已删除" else "查看", R.drawable.ic_folder, true,
                isLast = i == photos.take(100).size - 1, onClick = { photoActions(p) })
                .value.setTextColor(getColor(if (p.deleted) R.color.lock_grey else R.color.blue))
        }
    }

    private fun photoActions(p: ApiClient.CloudPhoto) {
        // The items depend on the deleted state, and their order decides which action runs below.
        val items = if (p.deleted) arrayOf("恢复这张照片")
            else arrayOf(if (p.marked) "取消重点标记" else "标记为重点", "删除（进回收站）")
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("${p.place} · ${p.taken}")
            .setItems(items) { _, ix ->
                val act = when {
                    p.deleted && ix == 0 -> "restore"
                    ix == 0 -> "mark"
                    else -> "delete"
                }
                lifecycleScope.launch {
                    val r = when (act) {
                        "restore" -> ApiClient.photoRestore(listOf(p.id))
                        "mark" -> ApiClient.photoMark(p.id, !p.marked)
                        else -> ApiClient.photoDelete(listOf(p.id))
                    }
                    r.onSuccess {
                        android.widget.Toast.makeText(this@AlbumActivity,
                            when (act) { "restore" -> "已恢复"; "mark" -> "已更新标记"
                                         else -> "已移到回收站（30 天后自动清理）" }, android.widget.Toast.LENGTH_SHORT).show()
                        // Fetches again under the current filter so the list reflects the change.
                        load()
                    }.onFailure { e ->
                        android.widget.Toast.makeText(this@AlbumActivity, "失败：${e.message}",
                            android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(13) is 35.75, which becomes 35.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
