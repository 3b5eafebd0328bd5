/*
 * Builds the "more settings" screen as a vertical list of grouped rows, rebuilt from Prefs on each
 * resume. Admin-only rows open other activities, and the general rows open the font-size picker,
 * run the update check or show the about dialog. The font-size picker works in whole slider steps
 * and turns them into a scale with progressToScale and scaleToProgress. It writes Prefs.fontScale
 * as soon as the slider moves, and its confirm and reset buttons recreate the activity so the
 * screen is built again.
 */
package com.zj.sitecamera.ui

import android.os.Bundle
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Toast
import com.zj.sitecamera.R
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.UiKit
import com.zj.sitecamera.util.Updater

/** 更多设置：管理员的相机设置与完整管理 + 通用的字体大小 / 检测更新 / 关于。 */
class MoreSettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any render call; render puts all rows into its content
     * container.
     */
    private lateinit var binding: ActivityManageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The nav bar views are found by id rather than through the binding, and back simply
        // finishes the activity.
        findViewById<android.widget.TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<android.widget.TextView>(R.id.tvNavTitle).text = "更多设置"
        findViewById<android.widget.TextView>(R.id.tvNavRight).visibility = View.GONE
        binding.btnFab.visibility = View.GONE
    }

    /**
     * Rendering on every resume makes the rows reflect the current admin flag and font scale after
     * returning from a child screen.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val c = binding.content
        // Clearing first is required, because without it each resume would append another full set
        // of rows.
        c.removeAllViews()

        if (Prefs.isAdmin) {
            UiKit.groupLabel(c, "相机与照片")
            val gCam = UiKit.card(c)
            UiKit.row(gCam, "相机设置", "水印字段 / 图片质量 / 巡检人 / 同步方式", null, R.drawable.ic_gear, true, isLast = true) {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }

        if (Prefs.isAdmin) {
            UiKit.groupLabel(c, "管理员")
            val g = UiKit.card(c)
            UiKit.row(g, "使用问题记录", "记录日常遇到的问题，配截图，可同步到服务端", null, R.drawable.ic_t_recycle, true) {
                startActivity(Intent(this, IssueListActivity::class.java))
            }
            UiKit.row(g, "全局设置（完整）", "成员 / 组织 / 权限 / 站点 / 水印模板 / 系统参数",
                null, R.drawable.ic_lock, true, isLast = true) {
                startActivity(Intent(this, LockActivity::class.java))
            }
        }

        UiKit.groupLabel(c, "通用")
        val g = UiKit.card(c)
        // The trailing value shows the current tier, e.g. a scale of 1.2 shows "大（120%）".
        UiKit.row(g, "字体大小", "滑块调节，整个 App 生效", fontScaleText(Prefs.fontScale), null, true) {
            pickFontScale()
        }
        UiKit.row(g, "检测更新", "检查服务器上是否有新版本", "v${appVersion()}", null, true) {
            Updater.checkAndPrompt(this, false)
        }
        UiKit.row(g, "关于巡检相机", "作者与版权信息", appVersion(), null, true, isLast = true) { showAbout() }
    }

    /** 关于：第三方协议致谢 + 个人/AI 共建声明 + 版权归属。 */
    private fun showAbout() {
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        val msg = buildString {
            append("巡检相机 v").append(appVersion()).append("\n作者：张三\n\n")
            // Prefs.crs is inserted as-is into the description of what gets burned into photos.
            append("巡检拍照留痕工具。拍照即把站点名 / 经纬度（")
                .append(Prefs.crs).append("）/ 时间 / 巡检人 / 清单进度烧进照片。\n\n")
            append("使用与声明\n")
            append("· 本应用为单位内部工作工具，仅供日常运维工作使用，不作商业用途、不对外分发。\n")
            append("· 开发过程中参考了同类产品的功能思路，以及若干开源项目的代码与资料；凡引用之处均遵循其原有开源协议（如 MIT、Apache-2.0 等），相关权利归属以各协议文本与原作者声明为准。\n")
            append("· 界面与部分文案由作者与 AI 助手共同完成，属日常工作成果。\n")
            append("· 如内容涉及第三方权利，请以其作者声明与开源协议为准。\n\n")
            append("© ").append(year).append(" 张三")
        }
        val tv = android.widget.TextView(this).apply {
            text = msg
            textSize = 13f
            setTextColor(0xFF263238.toInt())
            setLineSpacing(dp(4).toFloat(), 1.0f)
            setPadding(dp(22), dp(10), dp(22), 0)
        }
        // The message is wrapped in a ScrollView so long text scrolls inside the dialog instead of
        // being cut off.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("关于巡检相机")
            .setView(ScrollView(this).apply {
                isVerticalScrollBarEnabled = false
                addView(tv)
            })
            .setPositiveButton("知道了", null).show()
    }

    // ── 字体大小（滑块，域 0.8x–2.0x，步长 0.1）────────────────────────────
    private fun fontScaleText(s: Float): String {
        // Thresholds compare integer percents, e.g. 0.8 gives 80 "较小", 0.9 gives 90 "小", 1.3 gives
        // 130 "大", 1.4 gives 140 "较大" and 1.7 gives 170 "特大".
        val p = Math.round(s * 100)
        val tier = when {
            p <= 85 -> "较小"
            p < 100 -> "小"
            p <= 105 -> "标准"
            p <= 130 -> "大"
            p <= 160 -> "较大"
            else -> "特大"
        }
        return "$tier（${p}%）"
    }

    /** 把滑块 progress（0..12）映射为 0.8x.. 2.0x，恰好落在 0.1 步进上（Math.round 消浮点误差）。 */
    private fun progressToScale(p: Int): Float =
        (Math.round((FONT_MIN + p.coerceIn(0, FONT_STEPS) * FONT_STEP) * 100) / 100f)
    /**
     * Rounds to the nearest step and clamps, e.g. 1.24 gives 0.44/0.1 = 4.4, which rounds to 4 and
     * maps back to 1.2; anything below 0.8 or above 2.0 clamps to 0 or 12.
     */
    private fun scaleToProgress(s: Float): Int =
        Math.round((s - FONT_MIN) / FONT_STEP).coerceIn(0, FONT_STEPS)

    private fun pickFontScale() {
        val orig = Prefs.fontScale
        // The round trip snaps the stored scale onto the 0.1 grid, e.g. 1.04 becomes progress 2
        // and then 1.0.
        val cur = progressToScale(scaleToProgress(orig))

        Prefs.fontScale = cur   // 进入即先试用（取整到步长）

        val sample = android.widget.TextView(this).apply {
            text = "字体预览"
            // The preview uses a base of 16sp times the scale, so 1.5 shows 24sp text.
            textSize = 16f * cur
            setTextColor(0xFF263238.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(14), dp(20), 0)
        }
        val tvVal = android.widget.TextView(this).apply {
            text = fontScaleText(cur)
            textSize = 13f
            setTextColor(0xFF8A8A8E.toInt())
            setPadding(dp(20), dp(6), dp(20), 0)
        }
        val seek = SeekBar(this).apply {
            max = FONT_STEPS
            // Progress is set before the listener is attached, so setting it up does not trigger a
            // write to Prefs.
            progress = scaleToProgress(cur)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(4), 0, dp(2))
            addView(sample)
            addView(tvVal)
            addView(seek, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(16), dp(6), dp(16), 0) })
        }
        // Each move saves the scale and updates the label and preview at once; fromUser is not
        // checked, so programmatic changes are saved too.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                val s = progressToScale(p)
                Prefs.fontScale = s
                tvVal.text = fontScaleText(s)
                sample.textSize = 16f * s
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        val title = android.widget.TextView(this).apply {
            text = "字体大小"
            textSize = 14f
            setTextColor(0xFF8A8A8E.toInt())
            setPadding(dp(22), dp(18), dp(22), dp(2))
        }
        // Confirm recreates with the chosen scale, the neutral button stores 1.0 and recreates,
        // and cancel stores cur without recreating.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setView(wrap)
            .setPositiveButton("确定") { _, _ -> recreate() }
            .setNeutralButton("恢复标准") { _, _ -> Prefs.fontScale = 1.0f; recreate() }
            .setNegativeButton("取消") { _, _ -> Prefs.fontScale = cur }
            .show()
    }

    /**
     * A null versionName or any lookup exception both give a dash.
     */
    private fun appVersion(): String =
        try { packageManager.getPackageInfo(packageName, 0).versionName ?: "—" }
        catch (e: Exception) { "—" }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Converts dp to pixels and truncates, e.g. at density 2.75 dp(22) = 60.5 becomes 60.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        const val FONT_MIN = 0.8f
        const val FONT_MAX = 2.0f
        const val FONT_STEP = 0.1f
        // Progress 12 gives 0.8 + 12 × 0.1 = 2.0, the top of the range.
        const val FONT_STEPS = 12   // (MAX-MIN)/STEP
    }
}
