/*
 * Shows the signed-in user's profile with a name and role header, phone and team rows, a
 * cache-clearing row and a logout row. Every onResume rebuilds the screen, then starts two
 * background jobs: one measures the cache folders and one fetches the org tree. Each job calls
 * buildRows again when it finishes. The field cacheSize and the Prefs values areaName and teamPath
 * carry results from those jobs into the rebuilt rows. The team name comes from climbing parent
 * links in the org list, starting at the member's own node.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.App
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityProfileBinding
import com.zj.sitecamera.util.DirStore
import com.zj.sitecamera.util.UiKit
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**个人信息中心：身份卡 + 手机号/所属团队 + 清除缓存 + 退出登录。
 * 所属团队：从成员 orgId 所在节点向上追溯到根节点（最多 10 层），取根节点名。*/
class ProfileActivity : BaseActivity() {

    private lateinit var binding: ActivityProfileBinding
    /**
     * Text shown in the cache row; it keeps the placeholder until loadCacheSize formats a real
     * byte count.
     */
    private var cacheSize = "计算中…"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "个人信息"
    }

    override fun onResume() {
        super.onResume()
        renderHeader()
        binding.profileContent.removeAllViews()
        buildRows()
        // Both loads finish asynchronously and each calls buildRows, so the rows can be redrawn up
        // to three times per resume.
        loadCacheSize()
        loadTeamName()
    }

    private fun renderHeader() {
        val logged = Prefs.token.isNotBlank()
        binding.tvProfileName.text = if (!logged) "未登录" else Prefs.userName.ifBlank { Prefs.userPhone }
        binding.tvProfileRole.text = when {
            !logged -> "未登录"
            // Admin is tested before areaName, so an admin who also has a team is labelled as
            // admin.
            Prefs.isAdmin -> "管理员"
            Prefs.areaName.isNotBlank() -> "团队成员"
            else -> "已注册（未加入团队）"
        }
    }

    private fun buildRows() {
        val body = binding.profileContent
        body.removeAllViews()
        val logged = Prefs.token.isNotBlank()

        val info = UiKit.card(body)
        // maskPhone turns 13812345678 into 138****5678.
        UiKit.row(info, "手机号", null, value = if (logged) maskPhone(Prefs.userPhone) else "未登录")
        UiKit.row(info, "所属团队", null, value = Prefs.areaName.ifBlank { "未分配" }, chevron = true)

        val ops = UiKit.card(body)
        UiKit.row(ops, "清除本地缓存", "不影响已拍照片", value = cacheSize, highlight = true, chevron = true,
            onClick = { clearCache() })

        val logout = UiKit.card(body)
        UiKit.row(logout, "退出登录", null, chevron = true, onClick = { logout() }).title.apply {
            setTextColor(getColor(R.color.red)); gravity = android.view.Gravity.CENTER; textSize = 15f
        }
    }

    private fun loadCacheSize() {
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                runCatching {
                    var total = 0L
                    // listFiles gives null for a missing folder, and the safe call skips it; any
                    // exception makes the total 0.
                    cacheDir.listFiles()?.forEach { total += dirSize(it) }
                    externalCacheDir?.listFiles()?.forEach { total += dirSize(it) }
                    total
                }.getOrDefault(0L)
            }
            // lifecycleScope resumes on the main thread here, so rebuilding the views is allowed.
            cacheSize = fmtSize(bytes); buildRows()
        }
    }

    private fun clearCache() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                    externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
                }
            }
            // runCatching swallows deletion errors, so this toast appears even if some files
            // remain.
            Toast.makeText(this@ProfileActivity, "本地缓存已清除", Toast.LENGTH_SHORT).show()
            // Measures the folders again so the row shows what is actually left.
            loadCacheSize()
        }
    }

    private fun logout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出后需要重新登录才能同步站点库；已拍的照片不受影响。\n本机缓存的站点台账与目录树会一并清除（v1.4.13）。")
            .setPositiveButton("退出") { _, _ ->
                ApiClient.clearLogin()
                // Local site data and sync markers are cleared before LoginActivity starts, and
                // finish removes this screen from the back stack.
                lifecycleScope.launch { // 清本机站点库、目录树与增量同步时间戳
                    App.db.locationDao().clear()
                    DirStore.clear()
                    Prefs.lastSync = ""
                    Prefs.syncTargetDir = ""
                    Toast.makeText(this@ProfileActivity, "已退出登录", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@ProfileActivity, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_MODE, LoginActivity.MODE_LOGIN))
                    finish()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Adds up file lengths recursively; a folder whose listing fails counts as 0.
     */
    private fun dirSize(f: File): Long =
        if (f.isFile) f.length() else (f.listFiles()?.sumOf { dirSize(it) } ?: 0L)

    /**
     * For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    private fun fmtSize(bytes: Long): String = when {
        bytes <= 0 -> "0 B"
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024)
        else -> "%.2f GB".format(bytes / 1024.0 / 1024 / 1024)
    }

    /**
     * Numbers shorter than 11 characters are shown unmasked, and a blank number becomes a dash.
     */
    private fun maskPhone(p: String): String =
        if (p.length >= 11) p.substring(0, 3) + "****" + p.substring(7) else p.ifBlank { "—" }

    // ---- 所属团队（从成员 orgId 所在节点向上追溯到根）----
    private fun loadTeamName() {
        // Without a token there is no org request, and the stored areaName stays as it is.
        if (Prefs.token.isBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            // If the fetch fails, the coroutine ends quietly and the cached team name is kept.
            val (orgs, members) = ApiClient.fetchOrgInfo().getOrNull() ?: return@launch
            // The current user is matched by phone number, and the first matching member wins.
            val me = members.firstOrNull { it.phone == Prefs.userPhone }
            val name = resolveTeamName(orgs, me)
            // A blank name means the member or its org node was not found, so the earlier values
            // are not overwritten.
            if (name.isNotBlank()) {
                Prefs.areaName = name
                // 部门全路径非空时一并缓存
                resolveOrgPath(orgs, me?.orgId ?: "").ifBlank { null }?.let { Prefs.teamPath = it }
                // The coroutine runs on IO, so it switches to Main before touching views.
                withContext(Dispatchers.Main) { buildRows() }
            }
        }
    }

    // 部门全路径（根在前，'/' 连接），最多向上追溯 10 层。
    private fun resolveOrgPath(orgs: List<ApiClient.OrgNode>, orgId: String): String {
        if (orgId.isBlank()) return ""
        var node = orgs.firstOrNull { it.id == orgId } ?: return ""
        val chain = mutableListOf(node.name)
        var guard = 0
        // The guard caps the climb at 10 parent steps, which also stops a loop in parent links; a
        // missing parent ends the climb at the last node found.
        while (node.parentId.isNotBlank() && guard++ < 10) {
            node = orgs.firstOrNull { it.id == node.parentId } ?: break
            // Names are inserted at the front, so C→B→A(root) becomes "A/B/C".
            chain.add(0, node.name)
        }
        return chain.joinToString("/")
    }

    /**
     * Returns the highest node reached; that node is the root unless the 10-step limit or a
     * missing parent stopped the climb first.
     */
    private fun resolveTeamName(orgs: List<ApiClient.OrgNode>, me: ApiClient.Member?): String {
        me ?: return ""
        var node = orgs.firstOrNull { it.id == me.orgId } ?: return ""
        var guard = 0
        while (node.parentId.isNotBlank() && guard++ < 10) {
            node = orgs.firstOrNull { it.id == node.parentId } ?: break
        }
        return node.name
    }
}
