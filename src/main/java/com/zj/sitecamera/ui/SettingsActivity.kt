package com.zj.sitecamera.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.zj.sitecamera.R
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivitySettingsBinding
import com.zj.sitecamera.util.NetUtil
import com.zj.sitecamera.util.UiKit

/** 设置：相机 / 拍摄参数 / 同步概览 / 系统权限，选项写入 [Prefs]。 */
class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate; because onResume always runs after onCreate, buildRows can read it
     * without an initialization check.
     */
    private lateinit var binding: ActivitySettingsBinding

    /**
     * Rows are not built here, because onResume follows immediately and builds them there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "设置"
    }

    /**
     * Rebuilding on every resume re-reads all Prefs values, so the rows show current settings
     * whenever the screen returns to the foreground.
     */
    override fun onResume() { super.onResume(); buildRows() }

    /**
     * Clears the container before adding anything, so the many calls from the pickers and onResume
     * never duplicate rows. Each picker saves first and then calls this, so the value text on its
     * row is updated.
     */
    private fun buildRows() {
        val b = binding
        b.content.removeAllViews()

        UiKit.groupLabel(b.content, "相机")
        UiKit.card(b.content).apply {
            // Switch rows write to Prefs as soon as they are toggled and do not trigger a rebuild.
            UiKit.row(this, "前置镜像", switchOn = Prefs.mirrorFront, onSwitch = { Prefs.mirrorFront = it })
            UiKit.row(this, "拍照声音", switchOn = Prefs.shutterSound, onSwitch = { Prefs.shutterSound = it })
            UiKit.row(this, "保存原图", sub = "另保存一张无水印的照片", switchOn = Prefs.saveOriginal, onSwitch = { Prefs.saveOriginal = it })
            UiKit.row(this, "自动保存", sub = "拍完自动保存，无需确认", switchOn = Prefs.autoSave, isLast = true, onSwitch = { Prefs.autoSave = it })
        }

        UiKit.groupLabel(b.content, "拍摄参数")
        UiKit.card(b.content).apply {
            UiKit.row(this, "照片比例", sub = "取景与成片的比例，改完重新打开相机生效", value = Prefs.photoRatio, chevron = true) {
                pickRatio()
            }
            UiKit.row(this, "图片质量", sub = "长边像素，越大越清晰也越占空间", value = qualityLabel(Prefs.imageLongSide), chevron = true) {
                pickQuality()
            }
            // Only admins get the chevron and the number editor. Everyone else gets an explanatory
            // toast instead. The saved value is clamped to 50..5000, so entering 20 stores 50 and
            // entering 9000 stores 5000.
            val matchRow = UiKit.row(this, "本机备用匹配范围", sub = "默认值以 Web 后台「系统设置」为准（站点为0时启用）",
                value = "${Prefs.matchRadius} 米", chevron = Prefs.isAdmin) {
                if (Prefs.isAdmin) {
                    editNumber("本机备用匹配范围（米）", Prefs.matchRadius.toString()) { Prefs.matchRadius = it.coerceIn(50, 5000) }
                } else {
                    toast("默认值以 Web 后台「系统设置」为准；本机值仅作离线备用")
                }
            }
            // Non-admins see the row dimmed, but it stays clickable so that the toast can still
            // appear.
            if (!Prefs.isAdmin) matchRow.root.alpha = 0.4f
            UiKit.row(this, "定位刷新间隔", sub = "取点频率，越短越耗电", value = "${Prefs.locIntervalSec} 秒",
                chevron = true, isLast = true) { pickInterval() }
        }

        UiKit.groupLabel(b.content, "同步概览")
        UiKit.card(b.content).apply {
            UiKit.row(this, "照片自动同步", sub = "拍照后自动上传到团队云端",
                value = NetUtil.label(Prefs.syncNetMode), chevron = true, isLast = true) { pickNetMode() }
        }

        UiKit.groupLabel(b.content, "系统权限")
        UiKit.card(b.content).apply {
            UiKit.row(this, "相机 / 定位权限", sub = "权限被拒会拍不了、定不到位", chevron = true, isLast = true) { openAppSettings() }
        }
    }

    private fun pickNetMode() {
        val modes = NetUtil.modes()
        val labels = modes.map { NetUtil.label(it) }.toTypedArray()
        // indexOf returns -1 when the stored mode is not in the list. coerceAtLeast(0) then
        // preselects the first mode rather than leaving nothing selected.
        val cur = modes.indexOf(Prefs.syncNetMode).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("照片自动同步")
            .setSingleChoiceItems(labels, cur) { d, i ->
                Prefs.syncNetMode = modes[i]; d.dismiss(); buildRows()
                Toast.makeText(this, "已设为：${labels[i]}", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("取消", null).show()
    }

    private fun pickRatio() {
        // labels and values are parallel arrays: the index the dialog reports selects both
        // entries, so any reordering must be done in both arrays.
        val labels = arrayOf("16:9（默认，画面更宽）", "4:3（画面更满，纵向信息更多）")
        val values = arrayOf("16:9", "4:3")
        // If the stored ratio matches neither value, indexOfFirst gives -1 and the first entry
        // (16:9) is preselected.
        val cur = values.indexOfFirst { it == Prefs.photoRatio }.coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("照片比例")
            .setSingleChoiceItems(labels, cur) { d, i ->
                Prefs.photoRatio = values[i]; d.dismiss(); buildRows()
                Toast.makeText(this, "已设为：${values[i]}，重新打开相机生效", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("取消", null).show()
    }

    private fun pickQuality() {
        val labels = arrayOf("超清（2560）", "高清（1920）", "标准（1440）", "省流（1080）", "极省（720）")
        // These values must stay in step with the labels above and with the cases in qualityLabel,
        // or the row will fall back to the custom label.
        val values = intArrayOf(2560, 1920, 1440, 1080, 720)
        val cur = values.indexOfFirst { it == Prefs.imageLongSide }.coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("图片质量")
            .setSingleChoiceItems(labels, cur) { d, i -> Prefs.imageLongSide = values[i]; d.dismiss(); buildRows() }
            .setNegativeButton("取消", null).show()
    }

    private fun pickInterval() {
        val labels = arrayOf("2 秒", "5 秒（默认）", "10 秒", "30 秒")
        val values = intArrayOf(2, 5, 10, 30)
        // A stored interval that is not listed, for example 15, matches nothing, so the first
        // entry (2 s) is preselected.
        val cur = values.indexOfFirst { it == Prefs.locIntervalSec }.coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("定位刷新间隔")
            .setSingleChoiceItems(labels, cur) { d, i -> Prefs.locIntervalSec = values[i]; d.dismiss(); buildRows() }
            .setNegativeButton("取消", null).show()
    }

    private fun editText(title: String, hint: String, cur: String, onSave: (String) -> Unit) {
        val et = EditText(this).apply { this.hint = hint; setText(cur); setSelection(text.length) }
        AlertDialog.Builder(this).setTitle(title).setView(wrap(et))
            .setPositiveButton("保存") { _, _ -> onSave(et.text.toString().trim()); buildRows() }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Parses the trimmed text. An empty entry, or digits too long for an Int, give null; that
     * shows a toast and skips onSave. The dialog closes in either case.
     */
    private fun editNumber(title: String, cur: String, onSave: (Int) -> Unit) {
        val et = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(cur); setSelection(text.length) }
        AlertDialog.Builder(this).setTitle(title).setView(wrap(et))
            .setPositiveButton("保存") { _, _ ->
                val n = et.text.toString().trim().toIntOrNull()
                if (n == null) { Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show() }
                else { onSave(n); buildRows() }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Converts dp to pixels. At a density of 2.0, the 20 dp sides become 40 px and the 8 dp top
     * becomes 16 px.
     */
    private fun wrap(et: EditText): View {
        val density = resources.displayMetrics.density
        val pad = (20 * density).toInt()
        return LinearLayout(this).apply {
            setPadding(pad, (8 * density).toInt(), pad, 0)
            addView(et, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Opens this app's system detail page, where permissions can be changed. Any exception, for
     * example when nothing can handle the intent, is reduced to a toast.
     */
    private fun openAppSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        } catch (_: Exception) { Toast.makeText(this, "打不开系统设置", Toast.LENGTH_SHORT).show() }
    }

    /**
     * The short side shown is three quarters of the long side: 1080 × 3 / 4 = 810. Any value not
     * in the picker's list is shown as custom with its raw number.
     */
    private fun qualityLabel(longSide: Int): String = when (longSide) {
        2560 -> "超清（2560×1920）"
        1920 -> "高清（1920×1440）"
        1440 -> "标准（1440×1080）"
        1080 -> "省流（1080×810）"
        720 -> "极省（720×540）"
        else -> "自定义 $longSide"
    }

    /**
     * Short toast helper. Only the match-range row uses it; the other messages build their toasts
     * inline.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
