/*
 * Shows a searchable list of members with their current role and lets the user give a member a new
 * role from a single-choice dialog. onCreate builds the screen, then calls render and load. load
 * fetches members into all and re-renders. render builds the search box once as the first child of
 * content, and renderList rebuilds only the views after it. The keyword kw is shared by the search
 * box and the filter. pickRole sends the update and reloads the list on success.
 */
package com.zj.sitecamera.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.UiKit

import kotlinx.coroutines.launch

/** 成员角色管理：按成员查看当前身份、可搜索；点击成员弹单选设置新身份（ApiClient.updateMember）。
 *  只改身份，姓名/手机按原值提交。 */
class MemberRolesActivity : BaseActivity() {

    private lateinit var binding: ActivityManageBinding
    /**
     * Last fetched members. It stays empty until load succeeds, so the first render shows the
     * empty-state row.
     */
    private var all: List<ApiClient.Member> = emptyList()
    /**
     * Current search keyword. render restores it into the new box through setText, so a full
     * re-render keeps the filter.
     */
    private var kw = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "成员角色"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE
        binding.btnFab.visibility = View.GONE
        render()
        load()
    }

    /**
     * onCreate also calls load, so a fresh start fetches twice: once from onCreate and once from
     * onResume.
     */
    override fun onResume() { super.onResume(); load() }

    fun load() {
        lifecycleScope.launch {
            // On failure only a toast is shown, and all keeps the previously loaded list.
            ApiClient.fetchMembers().onSuccess { all = it; render() }
                .onFailure { Toast.makeText(this@MemberRolesActivity, "读取成员失败：${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun render() {
        val c = binding.content
        c.removeAllViews()
        // 顶部搜索（输入只触发 renderList()，不重建搜索框）
        val search = EditText(this).apply {
            hint = "搜索姓名或手机号"
            setText(kw); setSingleLine(); textSize = 14f
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply { setColor(0xFFF1F5F9.toInt()); cornerRadius = dp(10).toFloat() }
            // The listener is attached after setText(kw), so restoring the keyword does not
            // trigger renderList.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { kw = s?.toString() ?: ""; renderList() }
                override fun beforeTextChanged(s: CharSequence?, st: Int, co: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, co: Int) {}
            })
        }
        c.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(13), dp(12), dp(13), dp(4)) })
        renderList()
    }

    private fun renderList() {
        val c = binding.content
        // 只移除列表相关 view（保留顶部搜索框，不重建它）
        while (c.childCount > 1) c.removeViewAt(1)
        // Matching is a case-sensitive substring test on name or phone. For example, kw "138"
        // keeps every phone containing 138. A keyword of only spaces counts as blank and shows
        // everyone.
        val shown = if (kw.isBlank()) all
                    else all.filter { it.name.contains(kw) || it.phone.contains(kw) }
        c.addView(TextView(this).apply {
            // For example, with 10 members and 3 matches the header reads "共 10 人，匹配 3 人".
            text = "共 ${all.size} 人" + if (kw.isBlank()) "" else "，匹配 ${shown.size} 人"
            setTextColor(getColor(R.color.sub)); textSize = 12f
            setPadding(dp(16), dp(6), dp(16), dp(2))
        })
        // The empty-state text tells apart having no members at all from having no matches for the
        // keyword.
        if (shown.isEmpty()) {
            UiKit.row(UiKit.card(c), if (all.isEmpty()) "还没有成员数据" else "没有匹配的成员",
                if (all.isEmpty()) "请确认已用管理员账号登录" else "换个关键词试试", isLast = true)
            return
        }

        val card = UiKit.card(c)
        shown.forEachIndexed { i, m ->
            UiKit.row(card, m.name.ifBlank { m.phone }, m.phone,
                ApiClient.roleLabel(m.role), chevron = true,
                isLast = i == shown.size - 1, onClick = { pickRole(m) })
                .value.setTextColor(getColor(R.color.blue))
        }
    }

    private fun pickRole(m: ApiClient.Member) {
        val roles = ApiClient.ROLE_CHOICES
        val labels = roles.map { ApiClient.roleLabel(it) }.toTypedArray()
        // indexOf returns -1 for a role not in ROLE_CHOICES, and maxOf clamps that to 0 so the
        // first choice is preselected.
        val cur = maxOf(roles.indexOf(m.role), 0)
        AlertDialog.Builder(this)
            .setTitle((m.name.ifBlank { m.phone }) + " 的身份")
            .setSingleChoiceItems(labels, cur) { di, which ->
                di.dismiss()
                val newRole = roles[which]
                // The dialog is already dismissed, so picking the current role just closes it and
                // sends nothing.
                if (newRole == m.role) return@setSingleChoiceItems
                lifecycleScope.launch {
                    // Name, orgId and disabled are resent from the member unchanged, and password
                    // is sent as an empty string.
                    ApiClient.updateMember(
                        phone = m.phone, name = m.name, role = newRole,
                        orgId = m.orgId, password = "", disabled = m.disabled
                    ).onSuccess {
                        Toast.makeText(this@MemberRolesActivity, "${m.name} 已设为${ApiClient.roleLabel(newRole)}", Toast.LENGTH_SHORT).show()
                        // The list is reloaded from the server rather than changing all locally.
                        load()
                    }.onFailure { Toast.makeText(this@MemberRolesActivity, "失败：${it.message}", Toast.LENGTH_LONG).show() }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, 14 dp is 38.5
     * and becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
