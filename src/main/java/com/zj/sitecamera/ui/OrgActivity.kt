/*
 * Shows an organisation tree and its members, either as an editor or as a read-only team view,
 * depending on a boolean intent extra. `load()` runs from `onCreate` and from every `onResume`. It
 * checks for a login token, then fetches in a lifecycle coroutine and stores the results in `orgs`
 * and `members`. `render()` then rebuilds the whole content column from those two lists, walking
 * the tree through `renderNode`. Every edit opens a dialog, calls ApiClient, and on success calls
 * `load()` again, so the screen always redraws from refetched data. The `expanded` set is the only
 * view state kept between redraws.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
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

import kotlinx.coroutines.launch

/**
 * 组织架构 / 团队信息 页面。
 *
 * 两种模式（由 Intent 的 extra "readonly" 决定）：
 *   - readonly = false：组织架构【编辑】模式。可增删改节点、调整成员归属，
 *     所有改动立即同步到服务器。
 *   - readonly = true：团队信息【只读】模式。展示所在团队的组织架构 + 成员列表
 *     （谁在哪个组/手机/职务），不可增删改。
 */
class OrgActivity : BaseActivity() {

    companion object {
        /**
         * Intent key read by the `readonly` getter; when a caller omits it, the screen opens in
         * edit mode.
         */
        const val EXTRA_READONLY = "readonly"
    }

    /**
     * Assigned in `onCreate` before the first `load()`; `render` and `renderTip` both write into
     * `binding.content`, so neither may run earlier.
     */
    private lateinit var binding: ActivityManageBinding

    /**
     * Flat list of nodes; the tree exists only through `parentId`, and a blank `parentId` marks a
     * root. It is replaced wholesale on each fetch, and `editNode` also overwrites it.
     */
    var orgs: List<ApiClient.OrgNode> = emptyList()
    /**
     * A member belongs to the node whose id equals its `orgId`; an `orgId` that matches no node,
     * blank included, counts as ungrouped.
     */
    private var members: List<ApiClient.Member> = emptyList()

    // 只读态的团队名（由 resolveTeamName 解析）
    private var teamName: String = ""

    // 已展开的节点 id 集合
    private val expanded = LinkedHashSet<String>()
    /**
     * Set once non-empty roots have been seeded into `expanded`; after that, redraws keep whatever
     * the user opened or closed.
     */
    private var expandInited = false
    private var pendingMoveFrom: String? = null

    /**
     * Re-read from the current intent on every access rather than cached.
     */
    private val readonly: Boolean get() = intent.getBooleanExtra(EXTRA_READONLY, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text =
            if (readonly) "团队信息" else "组织架构"
        // The right-hand nav button is hidden in both modes.
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE

        if (readonly) {
            // 只读态：不可增删改，隐藏悬浮「新增团队」。
            binding.btnFab.visibility = View.GONE
        } else {
            binding.btnFab.visibility = View.VISIBLE
            binding.btnFab.text = "＋ 新增团队"
            // A null node plus a blank parent id makes `editNode` create a new root node.
            binding.btnFab.setOnClickListener { editNode(null, "") }   // 新建顶层节点
        }

        // `onResume` follows `onCreate`, so the first display fetches twice; `onResume` also
        // refreshes after returning from the join screen.
        load()
    }

    override fun onResume() {
        super.onResume(); load()
    }

    // ---------- 数据 ----------

    fun load() {
        // Without a token, no request is sent; the page shows only a tip row.
        if (Prefs.token.isBlank()) {
            renderTip(if (readonly) "未登录：请先在相机页点头像登录"
                      else "未登录：请先用管理员账号登录后再维护组织架构")
            return
        }
        // `lifecycleScope` cancels this coroutine when the activity is destroyed, and it resumes
        // on the main thread, so `render` may touch views.
        lifecycleScope.launch {
            if (readonly) {
                fetchOrgInfo()
            } else {
                val orgRes = ApiClient.fetchOrg()
                // Both requests run one after the other. A members failure degrades to an empty
                // list and the tree still renders; only an org failure replaces the page with a
                // tip, and auth errors get their own wording.
                val memRes = ApiClient.fetchMembers()
                members = memRes.getOrNull() ?: emptyList()
                orgRes.onSuccess { orgs = it; render() }
                      .onFailure { renderTip(if (ApiClient.isAuthError(it)) "登录已过期，请重新登录管理员账号" else "读取组织架构失败：${it.message}") }
            }
        }
    }

    // 本团队名：拿当前用户 phone 在 members 里查其所属节点，沿 parentId 回溯到树根，
    // 树根名即本团队名。
    private fun resolveTeamName(teamMembers: List<ApiClient.Member>): String {
        // Finds the signed-in user by matching `Prefs.userPhone`; no match, or an `orgId` with no
        // node, yields an empty name.
        val me = teamMembers.firstOrNull { it.phone == Prefs.userPhone } ?: return ""
        var node: ApiClient.OrgNode? = orgs.firstOrNull { it.id == me.orgId } ?: return ""
        // Caps the climb at 10 parent steps, so a parentId cycle cannot loop forever. A parent id
        // that matches no node sets `node` to null, giving an empty name.
        var guard = 0
        // Example: group → area → root. Two steps reach the root, whose blank `parentId` ends the
        // loop, and the root's name is returned.
        while (node != null && node.parentId.isNotBlank() && guard++ < 10) {
            val parentId = node.parentId
            node = orgs.firstOrNull { it.id == parentId }
        }
        return node?.name ?: ""
    }

    // 只读态：一次取回组织与成员
    private suspend fun fetchOrgInfo() {
        // The success value destructures into the org list and the member list.
        ApiClient.fetchOrgInfo().onSuccess { (o, m) ->
            orgs = o; members = m
            teamName = resolveTeamName(m)
            // Only a non-blank name is written to `Prefs.areaName`; otherwise the stored value is
            // left as it was.
            if (teamName.isNotBlank()) Prefs.areaName = teamName
            render()
        }.onFailure {
            renderTip(if (ApiClient.isAuthError(it)) "登录已过期，请重新登录"
                      else "读取团队信息失败：${it.message}")
        }
    }

    /**
     * Clears everything, including any tree, and leaves a single message row.
     */
    private fun renderTip(msg: String) {
        val c = binding.content
        c.removeAllViews()
        UiKit.groupLabel(c, "提示")
        val card = UiKit.card(c)
        UiKit.row(card, msg, isLast = true)
    }

    // ---------- 渲染（只读 / 编辑两态共用，仅递归里小差异） ----------

    private fun render() {
        val c = binding.content
        // Full rebuild: every load and every expand/collapse tap recreates all rows from `orgs`,
        // `members` and `expanded`.
        c.removeAllViews()

        // Roots are nodes with a blank `parentId`, shown in ascending `order`.
        val roots = orgs.filter { it.parentId.isBlank() }.sortedBy { it.order }
        // Example: a member with `orgId` "" and a member whose node was deleted both land here.
        val roamers = members.filter { m -> orgs.none { it.id == m.orgId } } // 未分组（归属节点不存在）

        // Must run before the recursion below, so the seeded ids are already in `expanded` when
        // `renderNode` checks them.
        initExpandOnce(roots)

        // 只读态 nav 标题显示团队名
        if (readonly) findViewById<TextView>(R.id.tvNavTitle).text =
            if (teamName.isNotBlank()) teamName else "团队信息"

        // ---- 只读态：本团队信息卡片 ----
        if (readonly && teamName.isNotBlank()) {
            UiKit.groupLabel(c, "团队")
            val infoCard = UiKit.card(c)
            UiKit.row(infoCard, "团队名称", "来自组织架构一级目录", value = teamName, isLast = true)
        }

        // 树
        UiKit.groupLabel(c, if (readonly) "组织架构（点名称展开/收起，点成员看详情）"
                            else "组织视图（点名称或箭头展开/收起，点末尾「···」编辑）")
        val treeCard = UiKit.card(c)
        // The empty-state row appears only when there are no roots and no ungrouped members.
        if (roots.isEmpty() && roamers.isEmpty()) {
            UiKit.row(treeCard,
                if (readonly) "管理员还没有搭建组织架构" else "还没有组织结构",
                if (readonly) "" else "点右下角「新增团队」，例如 Z1 分散区",
                isLast = true)
        } else {
            // 顶层节点逐个递归渲染
            roots.forEach { renderNode(treeCard, it, 0, isLast = false) }
            // 未分组成员汇总行（仅编辑态）
            if (roamers.isNotEmpty() && !readonly) {
                // Lists ungrouped names, falling back to phone. Tapping calls `pickTargetNode`
                // with a null member, which moves every ungrouped member at once.
                UiKit.row(treeCard, "未分组（${roamers.size} 人）",
                    roamers.joinToString("、") { it.name.ifBlank { it.phone } },
                    chevron = true, isLast = true) {
                    pendingMoveFrom = null
                    pickTargetNode("把「未分组」成员移到：", null)
                }.apply { title.setTextColor(getColor(R.color.sub)) }
            }
        }

        // 底部说明
        val info = TextView(this).apply {
            text = if (readonly)
                "以上为团队组织架构与成员信息（只读）。如需更换团队，可在下方凭邀请码加入。"
                else "说明：层级＝区域 → 片区 → 班组，成员的归属在「成员管理」或点节点后也能调整；改动立即同步到服务器。"
            setTextColor(getColor(R.color.sub))
            textSize = 11.5f
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(16), dp(14), dp(16), 0)
        }
        c.addView(info)

        // 编辑态：附带站点归档目录（另一棵独立的树，管照片放哪里）
        if (!readonly) renderDirTeams(c, roots.map { it.name })

        // 只读态：底部提供「更换团队」入口（凭邀请码加入）
        if (readonly) {
            UiKit.groupLabel(c, "")
            val tail = UiKit.card(c)
            // Opens the login screen in join mode; on return, `onResume` reloads the team.
            UiKit.row(tail, "凭邀请码更换团队", "加入其他团队后照片归档随之切换", onClick = {
                startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra(LoginActivity.EXTRA_MODE, LoginActivity.MODE_JOIN))
            }, chevron = true, isLast = true)
        }
    }

    // 站点归档目录（管照片放哪里）。只读展示，告诉管理员两棵树的区别。
    private fun renderDirTeams(content: LinearLayout, teamNames: List<String>) {
        val dirs = com.zj.sitecamera.util.DirStore.load()
        val roots = com.zj.sitecamera.util.DirStore.roots(dirs)
        // No archive roots means the whole section is skipped.
        if (roots.isEmpty()) return

        UiKit.groupLabel(content, "站点归档目录（照片存放位置 · 仅管理员可见）")
        val dirCard = UiKit.card(content)
        roots.forEachIndexed { i, t ->
            val kids = dirs.count { it.parentId == t.id }
            // 和上面的组织架构对不上的团队，成员是看不见这组的照片的——直接标出来
            val visible = teamNames.contains(t.name)
            val status = if (visible) "成员可见" else "仅管理员可见"
            val row = UiKit.row(dirCard, t.name, "$kids 个下级目录 · $status",
                isLast = i == roots.size - 1)
            // Non-matching groups get a grey title so they stand out.
            if (!visible) row.title.setTextColor(getColor(R.color.sub))
        }
        val tip = TextView(this).apply {
            text = "说明：上面的组织架构管「人」，这里的归档目录管「照片放哪」，是两棵独立的树。" +
                "只有顶级组名与某个一级团队完全一致时，组里的照片才对团队成员可见；" +
                "对不上的组（例如「测试」）只有管理员能看到。"
            setTextColor(getColor(R.color.sub))
            textSize = 11.5f
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(16), dp(12), dp(16), dp(4))
        }
        content.addView(tip)
    }

    // 首次拿到数据时默认展开：名字含「公司」的顶层节点，没有则展开第一个顶层节点
    private fun initExpandOnce(roots: List<ApiClient.OrgNode>) {
        if (expandInited) return
        // Returning before the flag is set lets the next render retry once real roots arrive.
        if (roots.isEmpty()) return   // 树还没返回前别锁定，等真数据
        expandInited = true
        // Whitespace is stripped before the match, so "X 公司" and "X公司" both qualify, and every
        // matching root is expanded, not just the first.
        val company = roots.filter { it.name.replace(Regex("\\s+"), "").contains("公司") }
        // With no match, only the first root in list order is expanded; `render` passes the roots
        // already sorted by `order`.
        val seed = if (company.isNotEmpty()) company else roots.take(1)
        seed.forEach { expanded.add(it.id) }
    }

    private fun renderNode(card: LinearLayout, o: ApiClient.OrgNode, depth: Int, isLast: Boolean) {
        val kids = orgs.filter { it.parentId == o.id }.sortedBy { it.order }
        // Direct members only, so the badge count excludes people in child nodes.
        val peers = members.filter { it.orgId == o.id }
        val isOpen = expanded.contains(o.id)

        val line = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Indent grows by 16dp per level: depth 0 gives 8dp, depth 2 gives 40dp.
            setPadding(dp(8 + depth * 16), dp(11), dp(10), dp(11))
        }

        // 展开/收起区域（箭头+名字+人数），占满剩余宽度
        val labelWrap = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            // Toggles using `isOpen` captured at build time; this is correct because `render()`
            // immediately rebuilds every row from the updated set.
            setOnClickListener { if (isOpen) expanded.remove(o.id) else expanded.add(o.id); render() }
        }
        // 展开箭头：展开时旋转 90°
        val chev = ImageView(this).apply {
            setImageResource(R.drawable.ic_chev_expand)
            // INVISIBLE rather than GONE keeps the arrow's width, so leaf names line up with
            // expandable siblings.
            visibility = if (kids.isNotEmpty() || peers.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            rotation = if (isOpen) 90f else 0f
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(0, dp(2), dp(8), dp(2))
            layoutParams = LinearLayout.LayoutParams(dp(if (depth == 0) 20 else 18), dp(if (depth == 0) 20 else 18))
        }
        labelWrap.addView(chev)
        labelWrap.addView(TextView(this).apply {
            text = o.name
            textSize = if (depth == 0) 15f else 14f
            typeface = if (depth == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setTextColor(getColor(R.color.ink)); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        labelWrap.addView(TextView(this).apply {
            text = "${peers.size} 人"
            textSize = 10.5f; setTextColor(getColor(R.color.blue))
            setPadding(dp(8), dp(2), dp(8), dp(2))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor("#E8F1FF")); cornerRadius = dp(9).toFloat()
            }
        })
        line.addView(labelWrap)

        // 节点操作（仅编辑态显示）：「···」图标点开菜单
        if (!readonly) {
            line.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_more_dots)
                contentDescription = "${o.name} ···"   // 图标按钮的文字说明（读屏/点选）
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(12) }
                // The overflow icon is added only in edit mode, so read-only rows have no node
                // menu.
                setOnClickListener { nodeActions(o) }
            })
        }
        card.addView(line)

        // 展开后：先渲染该节点直属成员，再递归子节点
        if (!isOpen) return
        // Direct members are listed before child nodes, one indent level deeper than the node
        // itself.
        peers.forEach { m -> addMemberRow(card, m, depth + 1) }
        kids.forEach { k -> renderNode(card, k, depth + 1, isLast = false) }
    }

    // 单个成员行：编辑态点开菜单（移动/移除），只读态点开看信息。
    // 用 LinearLayout 手搭以保留 depth 缩进，文字更小，照顾树密度。
    private fun addMemberRow(card: LinearLayout, m: ApiClient.Member, indentDepth: Int) {
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8 + indentDepth * 16), dp(9), dp(10), dp(9))
            // The same row opens a details dialog in read-only mode and the move menu in edit
            // mode.
            setOnClickListener { if (readonly) memberInfo(m) else memberActions(m) }
            addView(TextView(this@OrgActivity).apply {
                text = "· ${m.name.ifBlank { m.phone }}"
                textSize = 13f; setTextColor(getColor(R.color.ink))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(this@OrgActivity).apply {
                // Read-only rows add the phone number after the role label.
                text = if (readonly) "${ApiClient.roleLabel(m.role)} · ${m.phone}" else ApiClient.roleLabel(m.role)
                textSize = 10.5f; setTextColor(getColor(R.color.sub))
            })
        })
    }

    // 只读态：成员详情（不可改，只读）
    private fun memberInfo(m: ApiClient.Member) {
        val name = m.name.ifBlank { m.phone }
        // Shows role, phone and the node path; the dial button opens the dialer with the number
        // filled in rather than placing the call.
        AlertDialog.Builder(this)
            .setTitle(name)
            .setMessage("职务：${ApiClient.roleLabel(m.role)}\n电话：${m.phone}\n所属：${orgPathName(m.orgId)}")
            .setPositiveButton("拨打电话") { _, _ ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${m.phone}")))
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun orgPathName(orgId: String): String {
        val path = mutableListOf<String>(); var cur = orgs.firstOrNull { it.id == orgId }; var g = 0
        // Prepends each name while climbing, so the result reads root first: "root / area /
        // group". The same 10-step cap applies.
        while (cur != null && g++ < 10) { path.add(0, cur.name); val parentId = cur.parentId; cur = orgs.firstOrNull { it.id == parentId } }
        // An unknown or blank `orgId` yields no path and shows as ungrouped.
        return if (path.isEmpty()) "未分组" else path.joinToString(" / ")
    }

    // ---------- 节点操作 ----------

    // 节点菜单（操作组织节点本身：增删改 / 排序 / 搬人）
    private fun nodeActions(o: ApiClient.OrgNode) {
        val kids = orgs.filter { it.parentId == o.id }
        val peers = members.filter { it.orgId == o.id }
        // The `when` below dispatches by position, so the order of these strings must match it;
        // item 3 changes its text but not its position.
        val items = arrayOf(
            "新增子节点（下级区域/班组）", "重命名", "把成员移入此节点",
            if (peers.isNotEmpty()) "移出全部成员（${peers.size} 人）" else "成员已空",
            "上移", "下移", "删除该节点")
        AlertDialog.Builder(this)
            .setTitle(o.name)
            .setItems(items) { _, i ->
                when (i) {
                    0 -> editNode(null, parentId = o.id)        // 子节点
                    1 -> editNode(o, parentId = o.parentId)     // 重命名
                    2 -> pickMemberToMove(o)                    // 把成员移入此节点
                    // Each member is moved by a separate request, and each success triggers its
                    // own reload.
                    3 -> { if (peers.isNotEmpty()) peers.forEach { moveMember(it, "") } }   // 移出全部成员
                    4 -> moveNode(o, delta = -1)                // 上移
                    5 -> moveNode(o, delta = +1)                // 下移
                    6 -> confirmDeleteNode(o, kids.size)        // 删除
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A null `existing` means create; otherwise rename. `parentId` is the parent under which the
     * duplicate check runs.
     */
    private fun editNode(existing: ApiClient.OrgNode?, parentId: String) {
        val input = EditText(this).apply {
            hint = if (parentId.isBlank()) "如：Z1 分散区" else "如：阳春镇班组"
            setText(existing?.name ?: "")
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val box = LinearLayout(this).apply { setPadding(dp(22), dp(10), dp(22), 0); addView(input) }
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "新增节点" else "重命名节点")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                val name = input.text.toString().trim()
                // A blank name closes the dialog without saving or any message.
                if (name.isBlank()) return@setPositiveButton
                // 查重：同一上级下已有同名节点 → 不让建。
                lifecycleScope.launch {
                    // Refreshes from the server first; a failed or empty fetch keeps the cached
                    // list for the check.
                    ApiClient.fetchOrg().getOrNull()?.takeIf { it.isNotEmpty() }?.let { orgs = it }   // 刷新一次再判重
                    // Matches on parent and trimmed name, excluding the node itself. Renaming a
                    // node to its own current name therefore passes, while a sibling's name is
                    // rejected.
                    val dup = orgs.any { it.parentId == parentId && it.name.trim() == name && it.id != existing?.id }
                    if (dup) { toast("同一上级下已有「$name」，请换个名字"); return@launch }
                    // A new node takes the current sibling count: with siblings at orders 0 and 1,
                    // it gets 2. A rename keeps its existing order.
                    val order = existing?.order ?: orgs.count { it.parentId == parentId }
                    // An empty id is sent when creating a new node.
                    ApiClient.saveOrgNode(existing?.id ?: "", name, parentId, order)
                        .onSuccess { load() }
                        .onFailure { toast("失败：${it.message}") }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 同一上级内上移/下移一格（交换两个兄弟节点的 order）。
    private fun moveNode(o: ApiClient.OrgNode, delta: Int) {
        // Example: siblings at orders 0, 1 and 2. Moving the middle one up gives index 1 and
        // target 0, and the out-of-range check stops moves past either end.
        val siblings = orgs.filter { it.parentId == o.parentId }.sortedBy { it.order }
        val idx = siblings.indexOfFirst { it.id == o.id }
        val target = idx + delta
        if (target < 0 || target >= siblings.size) {
            toast("已经在最${if (delta < 0) "上" else "下"}面了"); return
        }
        val swap = siblings[target]
        lifecycleScope.launch {
            // 两步：先把 o 写为 swap 的 order，再把 swap 写为 o 原本的 order
            ApiClient.saveOrgNode(o.id, o.name, o.parentId, swap.order)
                .onSuccess {
                    // The second write uses `o.order` captured before the first write, completing
                    // the swap.
                    ApiClient.saveOrgNode(swap.id, swap.name, swap.parentId, o.order)
                        .onSuccess { load() }
                        .onFailure {
                            // swap 写失败 → 把 o 还原回原 order
                            val back = ApiClient.saveOrgNode(o.id, o.name, o.parentId, o.order)
                            // The rollback result only changes the toast text; the list reloads
                            // either way.
                            toast((if (back.isSuccess) "排序失败，已回滚：" else "排序失败，回滚也失败：") + it.message); load()
                        }
                }
                .onFailure { toast("排序失败：${it.message}"); load() }
        }
    }

    private fun confirmDeleteNode(o: ApiClient.OrgNode, childCount: Int) {
        // Counts direct members only; the count feeds both the warning text and the success toast.
        val inside = members.count { it.orgId == o.id }
        val body = buildString {
            if (childCount > 0) append("其下 $childCount 个子节点会移到上一级。\n")
            append("挂在该节点上的 $inside 名成员会变为「未分组」")
            if (inside > 0) append("，将不再属于任何团队，按「仅本团队」权限时他们看不到团队照片")
            append("。\n\n删除后可以在成员管理里重新指定归属。")
        }
        AlertDialog.Builder(this)
            .setTitle("删除「${o.name}」？")
            .setMessage(body)
            .setPositiveButton("确认删除") { _, _ ->
                lifecycleScope.launch {
                    ApiClient.deleteOrgNode(o.id)
                        .onSuccess { toast("已删除" + (if (inside > 0) "，$inside 名成员已变为未分组" else "")); load() }
                        .onFailure { toast("失败：${it.message}") }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun pickMemberToMove(o: ApiClient.OrgNode) {
        // Snapshot array so that the dialog index still maps to the same member even if `members`
        // is reassigned while the dialog is open.
        val all = members.toTypedArray()
        if (all.isEmpty()) { toast("还没有成员"); return }
        // Lists every member, including people already in this node.
        val items = all.map { "${it.name.ifBlank { it.phone }}（${ApiClient.roleLabel(it.role)}）" }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle("把谁移入「${o.name}」")
            .setItems(items) { _, i -> moveMember(all[i], o.id, "已把 ${all[i].name} 移到 ${o.name}") }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun pickTargetNode(title: String, m: ApiClient.Member?) {
        // Parallel lists: index 0 is "未分组" with an empty id, and the rest follow node `order`
        // across the whole flat list, showing bare names without their path.
        val names = mutableListOf("未分组"); val ids = mutableListOf("")
        orgs.sortedBy { it.order }.forEach { names.add(it.name); ids.add(it.id) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(names.toTypedArray<CharSequence>()) { _, i ->
                // m null: the 「未分组」 row, which moves every ungrouped member.
                (if (m != null) listOf(m) else members.filter { r -> orgs.none { it.id == r.orgId } }).forEach { moveMember(it, ids[i]) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 成员菜单（操作成员本身的组织归属：移动 / 移出）
    private fun memberActions(m: ApiClient.Member) {
        val name = m.name.ifBlank { m.phone }
        AlertDialog.Builder(this)
            .setTitle("$name · ${ApiClient.roleLabel(m.role)}")
            .setItems(arrayOf("移动到其他节点", "移出（未分组）")) { _, i ->
                if (i == 0) pickTargetNode("移动到：", m) else moveMember(m, "")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun moveMember(m: ApiClient.Member, orgId: String, done: String = "") {
        lifecycleScope.launch {
            // Resends the member's current phone, name, role and disabled flag, with only the org
            // id taken from the caller.
            ApiClient.updateMember(m.phone, m.name, m.role, orgId, "", m.disabled)
                .onSuccess { if (done.isNotEmpty()) toast(done); load() }   // 立刻刷新
                .onFailure { toast("失败：${it.message}") }
        }
    }

    fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    /**
     * Converts dp to pixels and truncates: 4dp at density 2.75 gives 11px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
