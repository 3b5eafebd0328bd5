/*
 * Shows a settings screen whose rows are rebuilt from scratch by buildRows inside binding.content,
 * grouped into three cards: members and organization, business data, and system parameters.
 * Tapping a row opens another activity or a dialog. The cloud URL and coordinate system dialogs
 * write to Prefs and then call buildRows, so the values shown on the rows match what is stored.
 * onResume loads the station count from the database on lifecycleScope, stores it in stationCount
 * and rebuilds the rows, so the station row subtitle can show the number.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.zj.sitecamera.App
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.api.ApiConfig
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityGlobalSettingsBinding
import com.zj.sitecamera.util.GeoUtil
import com.zj.sitecamera.util.UiKit

import kotlinx.coroutines.launch

/** 全局设置：成员/组织/数据/参数 */
class GlobalSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityGlobalSettingsBinding
    /**
     * Stays zero until the first onResume query finishes; stationSub treats zero as "no count" and
     * leaves the number out.
     */
    private var stationCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGlobalSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "全局设置"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.VISIBLE
        buildRows()
    }

    private fun buildRows() {
        val c = binding.content
        // Clearing first lets buildRows run many times (on create, on resume, after each dialog)
        // without stacking duplicate rows.
        c.removeAllViews()
        // A blank stored URL means "use the default", so the row shows ApiConfig.BASE_URL in that
        // case.
        val cloud = Prefs.cloudUrl.ifBlank { ApiConfig.BASE_URL }

        UiKit.groupLabel(c, "成员与组织")
        UiKit.card(c).let { box ->
            UiKit.row(box, "团队组织架构", "树形视图：增删层级、移动成员",
                chevron = true,
                onClick = { startActivity(Intent(this, OrgActivity::class.java)) })
            UiKit.row(box, "成员管理", "新增 / 停用成员，重置密码",
                chevron = true,
                onClick = { startActivity(Intent(this, MembersActivity::class.java)) })
            UiKit.row(box, "权限管理",
                    "管理员 / 团队成员 / 已注册未加入团队、照片查看与删除权限",
                    chevron = true, isLast = true,
                    onClick = { startActivity(Intent(this, PermissionsActivity::class.java)) })
        }

        UiKit.groupLabel(c, "业务数据")
        UiKit.card(c).let { box ->
            UiKit.row(box, "站点管理", stationSub(),
                chevron = true,
                onClick = { startActivity(Intent(this, LocationsActivity::class.java)) })
            UiKit.row(box, "水印模板", "团队 / 我的，多种样式可选可编辑",
                chevron = true,
                onClick = { WatermarkStyleSheet(this) {
                    Toast.makeText(this, "水印模板已更新，回相机页生效", Toast.LENGTH_SHORT).show()
                }.show() })
            UiKit.row(box, "照片同步记录", "同步张数 / 失败重传",
                chevron = true, isLast = true,
                onClick = { startActivity(Intent(this, PhotoSyncActivity::class.java)) })
        }

        UiKit.groupLabel(c, "系统参数")
        UiKit.card(c).let { box ->
            UiKit.row(box, "云端地址设置", "修改后 App 立即改用新地址",
                cloud, chevron = true, onClick = { editCloudUrl() })
            UiKit.row(box, "坐标系选择", "WGS84 / GCJ02 / CGCS2000 / BD09", Prefs.crs,
                chevron = true, isLast = true,
                onClick = { pickCrs() })
        }
    }

    /**
     * For example, a stationCount of 12 gives "12 个站点台账：坐标 / 类型 / 片区", and 0 gives the same text
     * with no number.
     */
    private fun stationSub(): String =
        if (stationCount > 0) "$stationCount 个站点台账：坐标 / 类型 / 片区" else "站点台账：坐标 / 类型 / 片区"

    /**
     * onCreate has already built the rows once; this second build replaces them after the count
     * arrives, and it runs on every resume, so returning from LocationsActivity refreshes the
     * count.
     */
    override fun onResume() { super.onResume(); lifecycleScope.launch {
        stationCount = App.db.locationDao().allOnce().size
        buildRows()
    } }

    private fun editCloudUrl() {
        val et = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = ApiConfig.BASE_URL
            // When nothing is stored the field is pre-filled with the default, so saving it
            // unchanged stores that URL in Prefs instead of leaving it blank.
            setText(Prefs.cloudUrl.ifBlank { ApiConfig.BASE_URL })
            setSelection(text.length)
        }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val box = LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(et, lp) }
        AlertDialog.Builder(this).setTitle("云端地址").setView(box)
            .setMessage("全员共用同一地址；改后本机立即生效，其他成员下次同步自动跟上。")
            .setPositiveButton("保存") { _, _ ->
                val v = et.text.toString().trim().trimEnd('/')
                when {
                    v.isBlank() -> { Prefs.cloudUrl = ""; Toast.makeText(this, "已恢复默认地址", Toast.LENGTH_SHORT).show() }
                    !v.startsWith("http") -> Toast.makeText(this, "地址要以 http(s):// 开头", Toast.LENGTH_LONG).show()
                    ApiClient.isLanUrl(v) -> Toast.makeText(this, "内网地址已停用，请填公网域名（如 https://camera.example）", Toast.LENGTH_LONG).show()
                    else -> { Prefs.cloudUrl = v; Toast.makeText(this, "云端地址已更新", Toast.LENGTH_SHORT).show() }
                }
                // Runs after every branch, including the rejected ones.
                buildRows()
            }.setNegativeButton("取消", null).show()
    }

    private fun pickCrs() {
        val items = GeoUtil.CRS_LIST.map { "${it.label}　${it.desc}" }.toTypedArray()
        // A stored code not found in the list gives -1, which is raised to 0 so the first entry is
        // preselected.
        val cur = GeoUtil.CRS_LIST.indexOfFirst { it.code == Prefs.crs }.coerceAtLeast(0)
        // Picking an item saves it at once; index i maps straight into GeoUtil.CRS_LIST because
        // items was built from that list in the same order.
        AlertDialog.Builder(this).setTitle("坐标系选择")
            .setSingleChoiceItems(items, cur) { d, i ->
                Prefs.crs = GeoUtil.CRS_LIST[i].code; d.dismiss(); buildRows()
                Toast.makeText(this, "已切换为 ${GeoUtil.CRS_LIST[i].code}，新拍照片按该坐标系记录", Toast.LENGTH_LONG).show()
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Converts dp to pixels, truncating the result; 20 dp at density 2.0 gives 40 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
