/*
 * Builds the team management screen: a team overview card with member count, used cloud space and
 * recycle bin count, plus a card of rows that open the org, member and permission screens.
 * onCreate draws the page once with placeholders. Each onResume starts two independent loads, one
 * for members and one for cloud stats, and each result redraws the whole content view. The
 * nullable count fields keep known values between redraws, so render(null, null) repaints from
 * them. Nothing loads while the saved token is blank.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.UiKit
import kotlinx.coroutines.launch

// 团队管理：团队概览（团队信息/已用云空间/团队回收站）与管理入口的分组列表。
class TeamActivity : BaseActivity() {
    private lateinit var binding: ActivityManageBinding
    /**
     * Stays null until fetchStats succeeds, so a failed fetch leaves the placeholder label in
     * place.
     */
    private var cloudSize: Long? = null        // 已用云空间（字节），拉到前显示「计算中…」
    /**
     * Written only inside render when a member list arrives; a failed member fetch keeps the
     * previous count.
     */
    private var memberCount: Int? = null      // 团队成员数，拉到前「—」
    private var recycleCount: Int? = null      // 回收站数量，拉到前「—」

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "团队管理"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE
        binding.btnFab.visibility = View.GONE
        // First draw happens before any network result, so the user sees the placeholders
        // immediately.
        render(null, null)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows changes made in the screens opened from this page after
        // returning.
        load()
    }

    private fun load() {
        if (Prefs.token.isBlank()) return
        lifecycleScope.launch {
            // getOrNull turns a failed call into null; the two fetches run one after the other
            // inside this coroutine.
            val ms = ApiClient.fetchMembers().getOrNull()   // 真实成员数
            val os = ApiClient.fetchOrg().getOrNull()       // 组织架构
            render(ms, os)
        }
        // Runs in its own coroutine, so stats and members can arrive in either order; each path
        // redraws from the cached fields.
        loadCloudStats()
    }

    private fun render(ms: List<ApiClient.Member>?, os: List<ApiClient.OrgNode>?) {
        val c = binding.content
        // Every call rebuilds the page from scratch; without clearing, each redraw would append a
        // second copy of all rows.
        c.removeAllViews()

        // A null list means "no new data", so the cached count is reused.
        if (ms != null) memberCount = ms.size   // 团队成员数（本地刷新复用，不重拉）

        UiKit.groupLabel(c, "团队概览")
        val g1 = UiKit.card(c)
        val orgName = Prefs.areaName.ifBlank { "我的团队" }   // 团队名
        // Example: blank areaName and 12 members gives "我的团队 · 共 12 名成员".
        val teamDesc = "$orgName · 共 ${memberCount?.toString() ?: "—"} 名成员"           // 团队信息副标题：名称+人数
        val capDesc = memberCount?.let { "$it 人" } ?: "—"                                 // 标签：仅人数
        UiKit.row(g1, "团队信息", teamDesc, capDesc, R.drawable.ic_t_team)                            // 不可点击
        val cloudDesc = cloudSize?.let { fmtSize(it) } ?: "计算中…"                        // 标签：容量（如 594.0 MB）
        UiKit.row(g1, "已用云空间", "云端照片占用的存储空间", cloudDesc, R.drawable.ic_t_cloud)       // 不可点击
        val recycleDesc = recycleCount?.let { "$it 张" } ?: "—"                            // 标签：数量
        UiKit.row(g1, "团队照片回收站", "团队成员删除的照片，保留 30 天", recycleDesc, R.drawable.ic_t_recycle, chevron = true, divider = true,
            onClick = { startActivity(Intent(this, AlbumActivity::class.java).putExtra(AlbumActivity.EXTRA_FILTER, "recycle")) })   // 点击进入相册回收站

        UiKit.groupLabel(c, "管理入口")
        val g2 = UiKit.card(c)
        UiKit.row(g2, "团队组织架构", "树形视图：增删层级、移动成员", iconRes = R.drawable.ic_t_org, chevron = true,
            onClick = { startActivity(Intent(this, OrgActivity::class.java)) })
        UiKit.row(g2, "成员管理", "新增 / 编辑 / 停用 / 删除成员", iconRes = R.drawable.ic_person, chevron = true,
            onClick = { startActivity(Intent(this, MembersActivity::class.java)) })
        UiKit.row(g2, "权限管理", "角色权限、照片查看与删除权限", iconRes = R.drawable.ic_lock, chevron = true, divider = true,
            onClick = { startActivity(Intent(this, PermissionsActivity::class.java)) })

        val note = TextView(this).apply {
            text = "说明：以上操作在 App 内完成后立即同步到服务器，无需再登录网页后台。"
            setTextColor(getColor(R.color.sub)); textSize = 11.5f
            setPadding(dp(16), dp(14), dp(16), 0)
        }
        c.addView(note)
    }

    // 拉云空间统计（非阻塞，回来后重新渲染整页）
    private fun loadCloudStats() {
        if (Prefs.token.isBlank()) return
        lifecycleScope.launch {
            // Both stats fields are updated before the redraw so the two labels change together.
            ApiClient.fetchStats().onSuccess {
                cloudSize = it.totalSize   // 已用容量（字节）
                recycleCount = it.recycleCount   // 回收站数量，renderer 一并显示
                render(null, null)   // 本地刷新（复用已存 memberCount/cloudSize/recycleCount）
            }
        }
    }

    // 字节 → 可读
    private fun fmtSize(bytes: Long): String = when {
        // Zero and negative sizes both show "0 B".
        bytes <= 0 -> "0 B"
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        // Example: 622854144 bytes is below 1 GiB, so 622854144 / 1048576 = 594.0 MB.
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024)
        else -> "%.2f GB".format(bytes / 1024.0 / 1024 / 1024)
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(16) = 44.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
