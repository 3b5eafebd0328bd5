/*
 * Lists team members grouped under their organization nodes, and opens dialogs to add, edit, reset
 * the password of, disable or enable, and delete a member. onResume calls load, which fetches the
 * org list before the member list and then calls render. render walks the tree depth-first through
 * treeOrder and labels each group with orgPath. Row taps go to memberActions, which dispatches to
 * editMember, resetPassword or the member helpers inside lifecycleScope. The org picker is drawn
 * by showOrgPickerRebuild, which reads orgs and redraws every row whenever OrgNodeExpandToggle
 * changes the shared open set.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.UiKit

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * 成员管理：按组织节点分组列出团队成员；新增 / 编辑（姓名、身份、归属）/ 重置密码 / 停用启用 / 删除。
 * 归属用树形组织选择器挑选，所有改动立即同步到服务器。右上角「身份」进入成员角色页。
 */
class MembersActivity : BaseActivity() {

    private lateinit var binding: ActivityManageBinding

    /**
     * Public because showOrgPickerRebuild reads it to find child nodes. It stays empty until the
     * first successful fetchOrg. While it is empty, orgPath returns 未分组 for every id and render
     * puts every member in the 未分组 group.
     */
    var orgs: List<ApiClient.OrgNode> = emptyList()
    private var members: List<ApiClient.Member> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = "成员管理"
        findViewById<TextView>(R.id.tvNavRight).apply {
            text = "身份"
            setOnClickListener { startActivity(Intent(this@MembersActivity, MemberRolesActivity::class.java)) }
        }
        binding.btnFab.visibility = View.VISIBLE
        binding.btnFab.text = "＋ 新增成员"
        binding.btnFab.setOnClickListener { editMember(null) }
    }

    /**
     * Reloading on each resume refetches both lists, so the screen is current again after
     * returning from the roles page or any other screen.
     */
    override fun onResume() { super.onResume(); load() }

    fun load() {
        // With no token, no request is made and the tip replaces the whole list.
        if (Prefs.token.isBlank()) { renderTip("未登录：请先用管理员账号登录后再管理成员"); return }
        lifecycleScope.launch {
            // A failed org fetch is ignored and orgs keeps its previous value. The two calls run
            // one after the other, so when this fetch succeeds, render sees the org list from this
            // same load.
            ApiClient.fetchOrg().onSuccess { orgs = it }
            // Only the member fetch decides what is shown: success stores the list and renders it,
            // and failure shows a tip. Auth errors get a re-login message instead of the raw error
            // text.
            ApiClient.fetchMembers().onSuccess { members = it; render() }
                .onFailure { renderTip(if (ApiClient.isAuthError(it)) "登录已过期，请重新登录管理员账号" else "读取成员失败：${it.message}") }
        }
    }

    private fun renderTip(msg: String) {
        val c = binding.content
        c.removeAllViews()
        UiKit.groupLabel(c, "提示")
        UiKit.row(UiKit.card(c), msg, isLast = true)
    }

    // 按组织树的顺序（先上级后下级）逐个节点分组，归属节点不存在的成员归「未分组」
    private fun render() {
        // The content is cleared first because render runs on every load and rebuilds all groups
        // from scratch.
        val c = binding.content
        c.removeAllViews()
        if (members.isEmpty()) { renderTip("还没有成员，点右下角「新增成员」"); return }
        // treeOrder("") starts at nodes whose parentId is empty. Nodes without members are
        // skipped, so no empty group header appears.
        treeOrder("").forEach { o ->
            val peers = members.filter { it.orgId == o.id }
            if (peers.isNotEmpty()) group(c, orgPath(o.id), peers)
        }
        // Members whose orgId matches no node, including a blank orgId, are collected after the
        // tree groups.
        val roamers = members.filter { m -> orgs.none { it.id == m.orgId } }
        if (roamers.isNotEmpty()) group(c, "未分组", roamers)
    }

    private fun group(c: LinearLayout, label: String, ms: List<ApiClient.Member>) {
        UiKit.groupLabel(c, "$label（${ms.size} 人）")
        val card = UiKit.card(c)
        ms.forEachIndexed { i, m ->
            val row = UiKit.row(card, m.name.ifBlank { m.phone }, "${m.phone} · ${ApiClient.roleLabel(m.role)}",
                if (m.disabled) "已停用" else null, chevron = true, isLast = i == ms.size - 1, onClick = { memberActions(m) })
            // Disabled members stay in the list, with the name greyed and the 已停用 value in red.
            if (m.disabled) { row.title.setTextColor(getColor(R.color.sub)); row.value.setTextColor(getColor(R.color.red)) }
        }
    }

    /**
     * Depth-first pre-order: each level is sorted by OrgNodeOrderComparator, and every node is
     * followed at once by its whole subtree. Example: root A with children B and C, and D under B,
     * gives A, B, D, C.
     */
    private fun treeOrder(parentId: String): List<ApiClient.OrgNode> =
        orgs.filter { it.parentId == parentId }.sortedWith(OrgNodeOrderComparator()).flatMap { listOf(it) + treeOrder(it.id) }

    /** 节点全路径，如「A / B / C」；空或找不到的 id 为「未分组」 */
    fun orgPath(orgId: String): String {
        // Walks upward from the node and inserts each name at the front, so the root comes first:
        // C under B under A gives A / B / C. The ten-name cap also ends the walk if parentId links
        // form a loop.
        val path = mutableListOf<String>(); var cur = orgs.firstOrNull { it.id == orgId }
        while (cur != null && path.size < 10) { path.add(0, cur.name); val parentId = cur.parentId; cur = orgs.firstOrNull { it.id == parentId } }
        return if (path.isEmpty()) "未分组" else path.joinToString(" / ")
    }

    private fun memberActions(m: ApiClient.Member) {
        // The four item indices handled in the when below must stay in the same order as the
        // labels array. The third label switches between 启用 and 停用 with the member's current
        // state.
        AlertDialog.Builder(this)
            .setTitle("${m.name.ifBlank { m.phone }} · ${ApiClient.roleLabel(m.role)}")
            .setItems(arrayOf("编辑", "重置密码", if (m.disabled) "启用" else "停用", "删除")) { _, i ->
                when (i) {
                    0 -> editMember(m)
                    1 -> resetPassword(m)
                    // Passes the negated flag, so the same item enables a disabled member and
                    // disables an active one.
                    2 -> lifecycleScope.launch { setMemberDisabled(m, !m.disabled, this@MembersActivity) }
                    // Deletion asks for confirmation in a second dialog before deleteMember runs.
                    3 -> AlertDialog.Builder(this).setTitle("删除「${m.name.ifBlank { m.phone }}」？")
                        .setMessage("删除后该手机号不能再登录。")
                        .setPositiveButton("确认删除") { _, _ -> lifecycleScope.launch { deleteMember(m, this@MembersActivity) } }
                        .setNegativeButton("取消", null).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 新增（existing 为 null）或编辑成员：姓名、身份、所属组织；新增另填手机号和初始密码
    private fun editMember(existing: ApiClient.Member?) {
        // Ref.ObjectRef boxes are mutable holders shared by the role picker, the org picker
        // callback and the save handler, so each reads the latest choice. A new member starts with
        // orgId "" (shown as 未分组) and role member.
        val orgId = Ref.ObjectRef<String>().apply { element = existing?.orgId ?: "" }
        val role = Ref.ObjectRef<String>().apply { element = existing?.role ?: "member" }
        // The phone and password fields are built in both modes, but they are only added to the
        // dialog for a new member and only read on that path.
        val etPhone = input("手机号", "", InputType.TYPE_CLASS_PHONE)
        val etName = input("姓名", existing?.name ?: "", InputType.TYPE_CLASS_TEXT)
        val etPwd = input("初始密码", newPassword(), InputType.TYPE_CLASS_TEXT)
        val btnRole = picker(ApiClient.roleLabel(role.element))
        val btnOrg = picker(orgPath(orgId.element))
        btnRole.setOnClickListener {
            val roles = ApiClient.ROLE_CHOICES
            // maxOf(..., 0) preselects the first role when the current role is not in
            // ROLE_CHOICES, because indexOf then returns -1.
            AlertDialog.Builder(this).setTitle("身份")
                .setSingleChoiceItems(roles.map { ApiClient.roleLabel(it) }.toTypedArray(), maxOf(roles.indexOf(role.element), 0)) { d, i ->
                    role.element = roles[i]; btnRole.text = ApiClient.roleLabel(roles[i]); d.dismiss()
                }.show()
        }
        // The picker opens with the current choice highlighted and its ancestors expanded.
        // OrgSelectedCallback writes the picked id back into orgId and updates the button.
        btnOrg.setOnClickListener { showOrgPicker(orgId.element, OrgSelectedCallback(orgId, btnOrg)) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(10), dp(22), 0)
            if (existing == null) addView(etPhone)
            addView(etName)
            if (existing == null) addView(etPwd)
            addView(btnRole); addView(btnOrg)
        }
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "新增成员" else "编辑 ${existing.phone}")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                lifecycleScope.launch {
                    // Editing sends only the name, role and org; the phone and password fields are
                    // not read.
                    if (existing != null) { updateExistingMember(orgId, this@MembersActivity, existing, etName, role); return@launch }
                    val phone = etPhone.text.toString().trim(); val pwd = etPwd.text.toString().trim()
                    // Only phone and password are required. A blank name is allowed, and the list
                    // then shows the phone as the row title.
                    if (phone.isBlank() || pwd.isBlank()) { toast("手机号和初始密码不能为空"); return@launch }
                    createNewMember(orgId, this@MembersActivity, phone, etName.text.toString().trim(), pwd, role)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun resetPassword(m: ApiClient.Member) {
        val et = input("新密码", newPassword(), InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(this)
            .setTitle("重置 ${m.name.ifBlank { m.phone }} 的密码")
            .setView(LinearLayout(this).apply { setPadding(dp(22), dp(10), dp(22), 0); addView(et) })
            .setPositiveButton("重置") { _, _ ->
                val pwd = et.text.toString().trim()
                // A blank password just closes the dialog without making a request.
                if (pwd.isNotBlank()) lifecycleScope.launch { resetMemberPassword(m, pwd, this@MembersActivity) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 树形组织选择：点名称选中，点箭头展开/收起；当前归属的各级上级先展开
    private fun showOrgPicker(currentId: String, onPick: (String, String) -> Unit) {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), 0) }
        val dialog = AlertDialog.Builder(this).setTitle("选择所属组织")
            .setView(UiKit.boundedScroll(this, layout, 0.6f)).setNegativeButton("取消", null).create()
        val open = HashSet<String>()
        var cur = orgs.firstOrNull { it.id == currentId }
        // Collects the parentId of the current node and of each ancestor into open. Example: C
        // under B under A, where A's parentId is "", gives open = {B, A, ""}. open.add returns
        // false on a repeated id, which stops the loop if parent links cycle.
        while (cur != null && open.add(cur.parentId)) { val parentId = cur.parentId; cur = orgs.firstOrNull { it.id == parentId } }
        // Top-level nodes are those with a blank parentId.
        showOrgPickerRebuild(layout, this, currentId, orgs.filter { it.parentId.isBlank() }.sortedWith(OrgNodeOrderComparator()), onPick, dialog, open)
        dialog.show()
    }

    /** 新建/重置时默认给出的密码：字母加 6 位数字 */
    private fun newPassword() = "Sc" + (100000..999999).random()

    private fun input(hint: String, value: String, type: Int) = EditText(this).apply {
        this.hint = hint; setText(value); inputType = type; textSize = 14f; setSingleLine()
    }

    private fun picker(value: String) = TextView(this).apply {
        text = value; textSize = 14f; setTextColor(getColor(R.color.blue))
        setPadding(dp(4), dp(12), dp(4), dp(12))
    }

    fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}

/**
 * 重建树形组织选择器：先「未分组」，再各顶层节点；open 里的节点逐级列出下级。
 * 点名称回调 onPick(节点 id, 全路径) 并关掉对话框，点箭头（OrgNodeExpandToggle）展开/收起后整棵重建。
 */
fun showOrgPickerRebuild(
    layout: LinearLayout,
    activity: MembersActivity,
    currentId: String,
    roots: List<ApiClient.OrgNode>,
    onPick: (groupId: String, path: String) -> Unit,
    dialog: AlertDialog,
    open: MutableSet<String>,
) {
    // Every call redraws the whole list, including after an expand toggle, so no row is ever
    // updated in place.
    layout.removeAllViews()
    val d = activity.resources.displayMetrics.density
    fun addRow(node: ApiClient.OrgNode?, depth: Int) {
        val id = node?.id ?: ""
        // The null node is the 未分组 row, which never has children. So even when open contains "",
        // that row does not expand.
        val kids = activity.orgs.filter { node != null && it.parentId == id }.sortedWith(OrgNodeOrderComparator())
        val isOpen = open.contains(id) && kids.isNotEmpty()
        layout.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Indentation grows by 18 dp per level, so a node at depth 2 is inset by 36 dp.
            setPadding((depth * 18 * d).toInt(), (10 * d).toInt(), 0, (10 * d).toInt())
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_chev_expand)
                rotation = if (isOpen) 90f else 0f
                // INVISIBLE keeps the arrow's 20 dp slot, unlike GONE, so names of leaf and parent
                // nodes at the same depth line up.
                visibility = if (kids.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                contentDescription = (if (isOpen) "收起 " else "展开 ") + (node?.name ?: "")
                layoutParams = LinearLayout.LayoutParams((20 * d).toInt(), (20 * d).toInt())
                // Only real nodes get a toggle. The toggle captures this row's isOpen, so a click
                // flips the node in open and rebuilds the list.
                if (node != null) setOnClickListener { OrgNodeExpandToggle(isOpen, open, node, layout, activity, currentId, roots, onPick, dialog)() }
            })
            addView(TextView(activity).apply {
                text = node?.name ?: "未分组"
                textSize = 15f; setPadding((8 * d).toInt(), 0, 0, 0)
                // The row whose id equals currentId is shown in blue and bold. For a new member
                // that is the 未分组 row, since its id is "".
                setTextColor(activity.getColor(if (id == currentId) R.color.blue else R.color.ink))
                if (id == currentId) typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // Picking 未分组 passes the id "", which becomes the member's org in the caller's
                // holder.
                setOnClickListener { onPick(id, activity.orgPath(id)); dialog.dismiss() }
            })
        })
        // Children are added directly after their parent, one level deeper, and only while the
        // parent is open.
        if (isOpen) kids.forEach { addRow(it, depth + 1) }
    }
    // 未分组 is always the first row, before the roots.
    addRow(null, 0)
    roots.forEach { addRow(it, 0) }
}
