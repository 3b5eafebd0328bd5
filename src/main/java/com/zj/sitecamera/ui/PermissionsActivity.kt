/*
 * Builds an admin screen that explains each role's permissions and lets the user change three
 * member settings: which photos members can see, which photos they can delete, and whether they
 * can see other teams. render() rebuilds the whole page from the three fields viewScope,
 * deleteScope and crossTeam. onResume loads those fields from the server. Each picker or switch
 * saves one setting through ApiClient, writes the field only after the save succeeds, and then
 * calls render(). Until the first fetch succeeds, the screen shows the defaults "team", "own" and
 * off.
 */
package com.zj.sitecamera.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.UiKit

/**
 * 权限管理:角色说明(只读) + 成员权限可设(照片查看 / 照片删除 / 跨团队信息)
 */
class PermissionsActivity : BaseActivity() {
    private lateinit var binding: ActivityManageBinding
    /**
     * Holds one of the keys "all", "team" or "self" that pickView offers. viewScopeLabel shows any
     * other value with the "team" label.
     */
    private var viewScope: String = "team"
    /**
     * Holds one of the keys "today", "own" or "none". deleteScopeLabel shows any other value with
     * the "own" label.
     */
    private var deleteScope: String = "own"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "权限管理"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE
        binding.btnFab.visibility = View.GONE
        // This first render uses the default field values, because the server fetch in onResume
        // has not finished yet.
        render()
    }

    override fun onResume() {
        super.onResume()
        // With no login token the fetch is skipped, so the page keeps the values it last rendered.
        if (Prefs.token.isBlank()) return
        lifecycleScope.launch {
            ApiClient.fetchSettings().onSuccess {
                viewScope = it.memberPhotoScope
                deleteScope = it.memberPhotoDeleteScope
                crossTeam = it.memberCrossTeam
            }
            // Runs whether or not the fetch succeeded. On failure the previous field values stay
            // on screen.
            render()
        }
    }

    /**
     * render reads this field. The switch handler changes it only after setMemberCrossTeam
     * succeeds.
     */
    private var crossTeam = false

    private fun render() {
        val root = binding.content
        // Each call clears the container and adds fresh views, so no view reference stays valid
        // across renders.
        root.removeAllViews()
        // 页面说明 + 当前版本号
        root.addView(TextView(this).apply {
            text = "本页可改：成员照片查看 / 删除范围，以及成员能否看到其他团队的信息。\n当前版本 v${appVersion()}（这一行是 1.4.39 及以后才有的；若看不到请先更新 App）"
            textSize = 12f
            setTextColor(getColor(R.color.sub))
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(16), dp(10), dp(16), dp(2))
        })
        UiKit.groupLabel(root, "角色权限")
        UiKit.card(root).let { c ->
            UiKit.row(c, "管理员", "全部权限：成员 / 组织 / 站点 / 相册 / 水印模板 / 系统参数")
            UiKit.row(c, "团队成员", "拍照上传、查看站点台账、同步照片；不可改成员与系统参数")
            UiKit.row(c, "已注册（未加入团队）", "只注册、未加入团队：仅能用相机设置，看不到团队与站点数据",
                swEnabled = true)
        }
        UiKit.groupLabel(root, "成员权限")
        UiKit.card(root).let { c ->
            UiKit.row(c, "照片查看权限", "普通成员在相册里能看到哪些照片",
                value = viewScopeLabel(viewScope), chevron = true,
                onClick = { pickView() }).value.setTextColor(getColor(R.color.blue))
            UiKit.row(c, "照片删除权限", "普通成员能删掉哪些照片",
                value = deleteScopeLabel(deleteScope), chevron = true,
                onClick = { pickDelete() }).value.setTextColor(getColor(R.color.blue))
            // 跨团队信息开关
            UiKit.row(c, "成员能否看到其他团队的信息",
                if (crossTeam) "已放开：成员能看到其他团队的成员与照片" else "已关闭：成员只看本团队（推荐）",
                switchOn = crossTeam, swEnabled = true,
                onSwitch = { on ->
                    lifecycleScope.launch {
                        // The tapped switch already shows the new state, while crossTeam still
                        // holds the old one until this call returns.
                        ApiClient.setMemberCrossTeam(on)
                            .onSuccess {
                                crossTeam = on
                                toast(if (on) "已放开：成员可看到其他团队信息" else "已关闭：成员只看本团队")
                                render()
                            }
                            .onFailure {
                                Toast.makeText(this@PermissionsActivity, "保存失败：${it.message}", Toast.LENGTH_LONG).show()
                                render()   // 开关回到 crossTeam 的值
                            }
                    }
                })
        }
        root.addView(TextView(this).apply {
            text = "查看权限：所有团队＝含其他团队；所在团队＝所属一级团队；自己的＝只看本人拍的。\n删除权限：仅对普通成员生效，管理员始终可删；删除的照片进回收站，30 天后自动清理。\n跨团队信息：关闭时成员只能看到本团队的组织、人员与照片；打开后能看到其他团队的信息，日常巡检建议保持关闭。"
            setTextColor(getColor(R.color.sub)); textSize = 11.5f
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(16), dp(10), dp(16), 0)
        })
    }

    /** 顶部版本号:PackageInfo.versionName,取不到时为 — */
    private fun appVersion(): String =
        try { packageManager.getPackageInfo(packageName, 0).versionName ?: "—" }
        catch (e: Exception) { "—" }

    // ── 照片查看权限 ──
    private fun viewScopeLabel(s: String) = when (s) {
        "all" -> "所有团队的照片"; "self" -> "自己的照片"; else -> "所在团队的照片"
    }

    private fun pickView() {
        val keys = arrayOf("all", "team", "self")
        val labels = keys.map { viewScopeLabel(it) }.toTypedArray()
        // indexOf gives -1 for a key that is not in the list, and coerceAtLeast turns that into 0.
        // For example, an unexpected value "x" preselects "all".
        var sel = keys.indexOf(viewScope).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("照片查看权限")
            .setSingleChoiceItems(labels, sel) { d, i ->
                sel = i; d.dismiss()
                val v = keys[i]
                // Tapping the option that is already active closes the dialog without a network
                // call.
                if (v == viewScope) return@setSingleChoiceItems
                lifecycleScope.launch {
                    // Sends only the new view scope, passed as the first positional argument.
                    ApiClient.saveSettings(v)
                        .onSuccess { viewScope = v; toast("查看权限已设为：${labels[sel]}"); render() }
                        .onFailure {
                            Toast.makeText(this@PermissionsActivity, "保存失败：${it.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }.setNegativeButton("取消", null).show()
    }

    // ── 照片删除权限 ──
    private fun deleteScopeLabel(s: String) = when (s) {
        "today" -> "当天自己的照片"; "none" -> "不可删除任何照片"; else -> "自己所有照片"
    }

    private fun pickDelete() {
        val keys = arrayOf("today", "own", "none")
        val labels = keys.map { deleteScopeLabel(it) }.toTypedArray()
        // Like pickView, an unknown deleteScope preselects index 0, which is "today".
        var sel = keys.indexOf(deleteScope).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("成员照片删除权限")
            .setSingleChoiceItems(labels, sel) { d, i ->
                sel = i; d.dismiss()
                val v = keys[i]
                if (v == deleteScope) return@setSingleChoiceItems
                lifecycleScope.launch {
                    // A named argument sends only the delete scope. viewScope is not passed.
                    ApiClient.saveSettings(memberPhotoDeleteScope = v)
                        .onSuccess { deleteScope = v; toast("删除权限已设为：${labels[sel]}"); render() }
                        .onFailure {
                            Toast.makeText(this@PermissionsActivity, "保存失败：${it.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 16 dp at density 2.75 gives
     * 44.0, so 44 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
