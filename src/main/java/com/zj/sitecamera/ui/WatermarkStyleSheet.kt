/*
 * Builds and runs a bottom-sheet picker for watermark templates, drawing each template as a
 * preview card in a two-column grid with a tab row above it. show() works out the card and preview
 * heights from the screen height, then builds the view tree and opens a BottomSheetDialog.
 * paintTabs() and paintGrid() redraw the UI from the shared `tab` field whenever the tab or the
 * selection changes. Tapping a card selects it through TemplateStore, or opens
 * WatermarkEditActivity if it is already selected. Dragging the top handle down moves `root` until
 * it passes a threshold, and the sheet then slides out and closes. Admins also get a team tab and
 * a bar that pushes the config through WmSync.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zj.sitecamera.R
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.TemplateStore
import com.zj.sitecamera.util.WatermarkUtil
import com.zj.sitecamera.util.WmSync
import com.zj.sitecamera.util.WmTemplate

import kotlinx.coroutines.launch

/**
 * 水印模板底部弹窗 —— 模板缩略图宫格，2 列，
 * 内容多时宫格区滚动；按住顶部拖动条可下滑手动关闭。
 *
 *  - Tab「我的水印」= 个人模板（预设 + 自定义，末格＋新增）
 *  - Tab「团队水印」= 管理员下发的团队模板（仅管理员可见并下发）
 *  - 预览：按模板真实字号/配色/底框渲染一张示例水印（固定样例数据，只看样式）
 *  - 单击未选中模板 = 启用；单击已选中模板（中央「编辑」）= 进入编辑页；「我的水印」中长按 = 删除
 */
class WatermarkStyleSheet(
    private val act: AppCompatActivity,
    private val onChanged: () -> Unit
) {
    /**
     * The flag is shared by every instance through the companion object. openEditor and
     * openNewEditor set it to true just before they start the editor activity, and any code that
     * reads it later can use it to reopen the sheet.
     */
    companion object {
        /** 打开编辑页时置 true → 主页 onResume 据此重新打开水印弹窗 */
        var reopenOnResume: Boolean = false
    }

    /**
     * Cached once, so every later dp() call uses the density the activity had when this object was
     * built.
     */
    private val density = act.resources.displayMetrics.density
    /**
     * Truncates with toInt rather than rounding. At density 2.75, dp(5) is 13.75 and becomes 13
     * px.
     */
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * These lateinit views are only assigned inside show(). Touch handlers, paintGrid and slideOut
     * all assume show() has already run.
     */
    private lateinit var sheet: BottomSheetDialog
    private lateinit var root: LinearLayout
    private lateinit var contentScroll: ScrollView
    private lateinit var grid: GridLayout
    /**
     * These stay null for non-admins, because the push bar is only built when Prefs.isAdmin is
     * true during show().
     */
    private var pushBar: LinearLayout? = null
    private var pushBtn: TextView? = null
    /**
     * This is the raw screen Y at ACTION_DOWN. The drag offset is measured from it, so the offset
     * does not depend on where the handle sits inside the sheet.
     */
    private var handleDownY = 0f
    /** 当前弹窗总高（px）—— 收起动画目标 */
    private var panelH = 0
    /** 宫格卡片高度 / 预览框高度（px）—— 按屏高自适应，保证 2 行 + 按钮在半屏内 */
    private var cardH = 0
    /**
     * This equals cardH minus the name-label area, with a floor of 72dp.
     */
    private var previewH = 0

    /**
     * Admins open on the team tab and everyone else on the personal tab. The value is read again
     * in show() to size the push bar.
     */
    private var tab: String = if (Prefs.isAdmin) "team" else "mine"
    /**
     * Both maps are keyed by tab id. For non-admins they hold only "mine", because only that spec
     * is looped over.
     */
    private val tabViews = mutableMapOf<String, TextView>()
    private val tabBars = mutableMapOf<String, View>()

    fun show() {
        val dm = act.resources.displayMetrics
        val admin = Prefs.isAdmin

        // 半屏布局：屏高 55% 扣除固定区域后，按 2 行宫格算出卡片/预览高度
        val navBot = navBarHeight()
        val vPad = dp(10)
        val botPad = dp(12) + navBot
        val handleH = dp(4)
        val tabsH = dp(46)
        val margins = dp(8)                                          // 下发栏 topMargin
        val pushH = if (admin && tab == "team") dp(50) else 0         // 下发栏（仅管理员且团队 Tab 可见）
        // Worked example with a 2000 px screen, density 2, a 48 px navigation bar, and an admin on
        // the team tab: 1100 − 20 − 72 − 8 − 92 − 16 − 100 − 40 = 752. That is above the 480 px
        // floor, so avail = 752.
        val avail = ((dm.heightPixels * 0.55f).toInt() - vPad - botPad - handleH - tabsH - margins - pushH - dp(20))
            .coerceAtLeast(dp(240))
        // Continuing the example: (752 − 40) / 2 − 12 = 344, which lies inside the [208, 400] px
        // clamp. That gives previewH = 344 − 62 = 282.
        cardH = ((avail - dp(20)) / 2 - dp(6)).coerceIn(dp(104), dp(200))
        previewH = (cardH - dp(31)).coerceAtLeast(dp(72))            // 预览高：卡片高减去名称区
        // Continuing the example: 8 + 20 + 92 + 688 + 40 + 16 + 100 + 72 = 1036 px. pushH is fixed
        // from the tab active at this moment and is not recomputed by switchTab.
        panelH = handleH + vPad + tabsH + cardH * 2 + dp(20) + margins + pushH + botPad

        val rv = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = round(Color.WHITE, dp(16))
            setPadding(dp(14), vPad, dp(14), botPad)
        }
        // Stored in the field because onHandleTouch, slideOut and the window setup after show()
        // all act on this view.
        root = rv

        // ===== 顶部拖动条 =====
        val handle = View(act).apply {
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL }
            background = round(Color.parseColor("#E0E0E6"), dp(2))
            // The handle is the only place a drag starts, because the sheet's own dragging is
            // turned off further down.
            setOnTouchListener { _, ev -> onHandleTouch(ev) }
        }
        rv.addView(handle)

        // ===== Tab：我的水印 | 团队水印（仅管理员可见团队 Tab）=====
        val tabRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, 0)
        }
        // Non-admins get a single spec. Their tabRow is still built but never added, and a hint
        // text takes its place.
        val tabSpecs = if (admin) listOf("mine" to "我的水印", "team" to "团队水印")
        else listOf("mine" to "我的水印")
        for ((k, txt) in tabSpecs) {
            val col = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val tv = TextView(act).apply {
                text = txt; textSize = 15f; gravity = Gravity.CENTER
                includeFontPadding = false; setLineSpacing(0f, 1f)
                setPadding(0, dp(4), 0, dp(6))
                // Captures this spec's key, so each tab label switches to its own tab.
                setOnClickListener { switchTab(k) }
            }
            val bar = View(act).apply {
                layoutParams = LinearLayout.LayoutParams(dp(30), dp(3)).apply { gravity = Gravity.CENTER_HORIZONTAL }
                background = round(act.getColor(R.color.blue), dp(2))
            }
            col.addView(tv); col.addView(bar)
            tabViews[k] = tv; tabBars[k] = bar
            tabRow.addView(col)
        }
        // Only admins see the tab row. Other users see an explanatory line instead and stay on
        // whichever tab `tab` held at construction.
        if (admin) rv.addView(tabRow) else rv.addView(TextView(act).apply {
            text = "团队水印由管理员下发并自动应用"; textSize = 12f; setTextColor(Color.parseColor("#8A8F99"))
            gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(2))
        })

        // ===== 模板缩略图宫格（2 列，可滚动）=====
        grid = GridLayout(act).apply { columnCount = 2 }
        // The grid sits inside a ScrollView two rows high (as panelH counts it). With more than two
        // rows of cards, the grid area scrolls instead of making the panel taller.
        contentScroll = ScrollView(act).apply { clipToPadding = false; addView(grid) }
        rv.addView(contentScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardH * 2 + dp(20)))

        // ===== 管理员「下发配置到全团队」（仅团队 Tab）=====
        if (admin) {
            // The push bar is built only for admins. It is shown or hidden later by switchTab, not
            // rebuilt.
            val pushBarView = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(0), 0, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = margins }
            }
            val pushBtnView = TextView(act).apply {
                text = "📤 下发配置到全团队"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = round(act.getColor(R.color.blue), dp(10))
                setPadding(dp(6), dp(12), dp(6), dp(12))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // The main button calls pushTeamWm with force = false. The secondary button passes
                // true, which only changes the success message in pushTeamWm.
                setOnClickListener { pushTeamWm(false) }
            }
            pushBtn = pushBtnView
            val forceBtn = TextView(act).apply {
                text = "↻ 强制重发"; textSize = 13f; setTextColor(act.getColor(R.color.ink))
                gravity = Gravity.CENTER
                background = round(Color.parseColor("#F0F2F5"), dp(10))
                setPadding(dp(6), dp(12), dp(6), dp(12))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.62f).apply { marginStart = dp(8) }
                setOnClickListener { pushTeamWm(true) }
            }
            pushBarView.addView(pushBtnView); pushBarView.addView(forceBtn)
            // Initial visibility follows the tab active when the sheet opens.
            pushBarView.visibility = if (tab == "team") View.VISIBLE else View.GONE
            pushBar = pushBarView
            rv.addView(pushBarView)
        }

        // Runs before paintGrid reads the template lists and the selected id from TemplateStore.
        TemplateStore.sanitize(act)
        sheet = BottomSheetDialog(act)
        sheet.setContentView(root)
        // Turning off behavior dragging stops swipes on the grid from moving the sheet. The
        // handle's own gesture does the closing instead.
        sheet.behavior.isDraggable = false
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.behavior.skipCollapsed = true
        sheet.behavior.isFitToContents = true
        // 允许点外部空白处关闭弹窗
        sheet.setCanceledOnTouchOutside(true)
        // The grid is filled before the dialog is shown, so the first frame already contains the
        // cards.
        paintTabs(); paintGrid()
        sheet.show()
        // 紧贴底栏：BottomSheet 顶在窗口底部（含导航栏），内部再用 navBot 留出导航区
        sheet.window?.apply {
            // The window is configured after sheet.show(). It gets a transparent background so the
            // rounded white `root` background shows, and is pinned to the bottom at full width.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Replaces root's params with match-parent width and wrap-content height inside its frame
        // parent, so the panel fits its content.
        root.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        root.requestLayout()
    }

    /** 导航栏高度（px），至少 18dp，保证按钮在导航栏之上 */
    private fun navBarHeight(): Int {
        val res = act.resources
        // Looks up the platform dimension by name. If it is missing (id 0) or cannot be read,
        // fromSys falls back to 0 and the 18dp floor applies.
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        val fromSys = if (id > 0) {
            try { res.getDimensionPixelSize(id) } catch (_: Exception) { 0 }
        } else 0
        // 取系统值与 18dp 较大者
        return maxOf(fromSys, dp(18))
    }

    /**
     * Checks admin status again when clicked, not just when the UI was built.
     */
    private fun pushTeamWm(force: Boolean) {
        if (!Prefs.isAdmin) return
        // The button is null when the push bar was never built, and the method then does nothing.
        val btn = pushBtn ?: return
        btn.isEnabled = false
        btn.text = "下发中…"
        // Runs in the activity's lifecycleScope. The button stays disabled with a busy label until
        // WmSync.push returns, which blocks repeat taps during the call.
        act.lifecycleScope.launch {
            val v = WmSync.push(act)
            btn.isEnabled = true
            btn.text = "📤 下发配置到全团队"
            // A null result is the failure case. Otherwise the returned value is shown as the
            // version, and `force` only chooses the wording.
            val msg = when {
                v == null -> "下发失败：请检查网络，或确认当前是管理员身份"
                force -> "已强制重新下发（版本 $v），成员将收到提示"
                else -> "已下发配置（版本 $v），成员将收到提示"
            }
            Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
        }
    }

    // ============ 拖动条手势：按住即可下滑关闭 ============

    private fun onHandleTouch(e: MotionEvent): Boolean {
        // Returns true for DOWN, MOVE, UP and CANCEL so the handle keeps receiving the rest of the
        // gesture. Other actions return false.
        when (e.actionMasked) {
            // Resets any leftover offset so each drag starts from the resting position.
            MotionEvent.ACTION_DOWN -> { handleDownY = e.rawY; root.translationY = 0f; return true }
            MotionEvent.ACTION_MOVE -> {
                // Clamped at 0, so dragging upward never lifts the panel above its resting place.
                root.translationY = (e.rawY - handleDownY).coerceAtLeast(0f); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The release threshold is 70dp, which is 210 px at density 3. Past it the sheet
                // slides out; otherwise it springs back in 140 ms.
                if (root.translationY > dp(70)) slideOut() else
                    root.animate().translationY(0f).setDuration(140).start()
                return true
            }
        }
        return false
    }

    /** 滑出屏幕后关闭弹窗 */
    private fun slideOut() {
        // Moves by at least the panel height so it fully leaves the screen. panelH is used if root
        // has not been measured, and 400dp if neither value is set.
        val h = maxOf(root.height, if (panelH > 0) panelH else dp(400))
        root.animate().translationY(h.toFloat()).setDuration(170).withEndAction {
            // Dismissal runs in the animation's end action and is wrapped in runCatching, so an
            // exception from dismiss() does not escape.
            runCatching { sheet.dismiss() }
        }.start()
    }

    // ============ Tab ============

    private fun switchTab(k: String) {
        // Only the visibility of the push bar and the contents change here. cardH, previewH and
        // panelH keep the values show() computed.
        tab = k
        pushBar?.visibility = if (k == "team") View.VISIBLE else View.GONE
        paintTabs(); paintGrid()
    }

    private fun paintTabs() {
        tabViews.forEach { (k, tv) ->
            val selc = k == tab
            // The selected tab is shown in bold blue and the others in normal ink.
            tv.setTypeface(null, if (selc) Typeface.BOLD else Typeface.NORMAL)
            tv.setTextColor(act.getColor(if (selc) R.color.blue else R.color.ink))
        }
        // INVISIBLE rather than GONE keeps each underline's space, so the labels do not shift when
        // the selection moves.
        tabBars.forEach { (k, v) -> v.visibility = if (k == tab) View.VISIBLE else View.INVISIBLE }
    }

    // ============ 模板缩略图网格 ============

    private fun paintGrid() {
        // Rebuilds every card from scratch, so each call reads the latest list and the current
        // selection.
        grid.removeAllViews()
        val selId = TemplateStore.selectedId(act)
        val list = if (tab == "team") TemplateStore.teamTemplates(act) else TemplateStore.mineTemplates(act)
        // A card counts as selected only when its id equals TemplateStore's selected id. If no id
        // matches, every card is drawn unselected.
        for (t in list) grid.addView(templateCard(t, t.id == selId))
        // The "add" card is appended only on the personal tab, always as the last cell.
        if (tab == "mine") grid.addView(actionCard { openNewEditor() })
    }

    /** 模板缩略卡片：预览 + 名称；选中显示遮罩「编辑」并打勾，点它进编辑页；未选中点预览即启用 */
    private fun templateCard(t: WmTemplate, selected: Boolean): View {
        // Card behaviour depends on state. An unselected card's preview selects the template; a
        // selected card's preview opens the editor. Long-press delete is offered only on the
        // personal tab.
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = gridLp()
        }
        val preview = FrameLayout(act).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, previewH).apply { topMargin = dp(8) }
            background = previewBackdrop()
            contentDescription = t.name
        }
        val img = ImageView(act).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(previewBitmap(t))
        }
        preview.addView(img)
        if (selected) {
            // 选中：半透蓝色遮罩 + 居中「编辑」
            val ov = View(act).apply {
                // The overlay and the centred label are stacked on the bitmap in the same
                // FrameLayout, so the tap area stays the whole preview.
                background = GradientDrawable().apply { setColor(0x3D007AFF); cornerRadius = dp(8).toFloat() }
            }
            preview.addView(ov, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val editTv = TextView(act).apply {
                text = "编辑"; setTextColor(Color.WHITE); textSize = 15f
                typeface = Typeface.DEFAULT_BOLD; setShadowLayer(4f, 0f, 1f, Color.argb(200, 0, 0, 0))
            }
            preview.addView(editTv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // 选中后点预览（含编辑字）= 进入编辑
            preview.setOnClickListener { openEditor(t) }
        } else {
            // 未选中：点预览 = 启用该模板
            preview.setOnClickListener {
                // Order matters here. Selection is saved first, then the template writes into
                // Prefs, then the host is notified through onChanged, and the grid is redrawn last
                // to move the checkmark.
                TemplateStore.select(act, t.id); t.applyToPrefs(); onChanged(); paintGrid()
                Toast.makeText(act, "水印模板：${t.name}", Toast.LENGTH_SHORT).show()
            }
        }
        card.addView(preview)

        card.addView(TextView(act).apply {
            text = if (selected) "✓ ${t.name}" else t.name
            gravity = Gravity.CENTER
            setTextColor(act.getColor(if (selected) R.color.blue else R.color.ink))
            textSize = 11f
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(6), 0, dp(2))
        })

        if (tab == "mine") {
            // After deletion, the listener notifies the host and repaints the grid. It does not
            // change the selection here.
            card.setOnLongClickListener {
                AlertDialog.Builder(act)
                    .setTitle("删除水印「${t.name}」？")
                    .setPositiveButton("删除") { _, _ -> TemplateStore.removeCustom(act, t.id); onChanged(); paintGrid() }
                    .setNegativeButton("取消", null)
                    .show()
                // Returning true consumes the long press, so no click fires after it.
                true
            }
        }
        return card
    }

    /** 点「编辑」→ 进入水印编辑页（以 tpl_id 载入；先关闭弹窗防叠加，编辑页回来后自动重开）。 */
    private fun openEditor(t: WmTemplate) {
        // The sheet is dismissed before the activity starts, so it does not stay stacked under the
        // editor. reopenOnResume is then set so the sheet can be reopened on return.
        sheet.dismiss()
        reopenOnResume = true
        // Only the template id is passed, under the "tpl_id" extra.
        act.startActivity(Intent(act, WatermarkEditActivity::class.java).putExtra(WatermarkEditActivity.EXTRA_ID, t.id))
    }

    /**
     * Same flow as openEditor but without the "tpl_id" extra, so the editor receives no template
     * id.
     */
    private fun openNewEditor() {
        sheet.dismiss()
        reopenOnResume = true
        act.startActivity(Intent(act, WatermarkEditActivity::class.java))
    }

    /** 宫格末格：浅灰底 + 淡色边框 + ＋号（点即新增） */
    private fun actionCard(onClick: () -> Unit): View {
        // Uses the same gridLp and previewH sizing as templateCard, so it lines up with the
        // template cells. The whole preview frame is the tap target.
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = gridLp()
        }
        val preview = FrameLayout(act).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, previewH).apply { topMargin = dp(8) }
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F7F7FA"))
                setStroke(dp(1), Color.parseColor("#E0E0E6"))
                cornerRadius = dp(8).toFloat()
            }
            setOnClickListener { onClick() }
        }
        // 居中竖排：＋ 号 +「新增水印」文字
        val bubble = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        }
        bubble.addView(TextView(act).apply {
            text = "＋"; setTextColor(act.getColor(R.color.blue)); textSize = 26f
            gravity = Gravity.CENTER
            includeFontPadding = false
        })
        bubble.addView(TextView(act).apply {
            text = "新增水印"; setTextColor(act.getColor(R.color.blue))
            textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(4), 0, 0)
        })
        preview.addView(bubble)
        card.addView(preview)
        card.addView(TextView(act).apply {
            text = "自定义样式 / 字段"; gravity = Gravity.CENTER
            setTextColor(act.getColor(R.color.sub)); textSize = 11f
            setPadding(0, dp(6), 0, dp(2))
        })
        return card
    }

    // ============ 预览渲染 ============

    private fun previewBackdrop(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#6B7C93"), Color.parseColor("#39424E"))
        ).apply { cornerRadius = dp(8).toFloat() }

    /**
     * Draws one watermark block from fixed sample data and the template's own colours, alpha and
     * style. A blank header is turned into a null tag.
     */
    private fun previewBitmap(t: WmTemplate): Bitmap {
        val lines = sampleLines(t)
        val info = sampleInfo(t)
        val tag = t.header.ifBlank { null }
        return WatermarkUtil.renderBlock(
            900, lines, info, t.fontColor, t.bgColor, t.bgAlpha, t.style, tag
        )
    }

    /** 示例行（带标签前缀），由模板字段决定显隐，只看样式 */
    private fun sampleLines(t: WmTemplate): List<String> {
        // The time line is always the first line, whatever fields the template has.
        val out = mutableListOf("时间：2026-10-14 14:30:00")
        val weatherPart = mutableListOf<String>()
        if ("weather" in t.fields) weatherPart.add("天气：多云 18℃")
        if ("alt" in t.fields) weatherPart.add("海拔：512.0米")
        // Weather and altitude share one line, joined by a full-width space. The line is left out
        // when the template has neither.
        if (weatherPart.isNotEmpty()) out.add(weatherPart.joinToString("　"))
        if ("latlng" in t.fields) out.add("经度：000.123456　纬度：00.123123")
        if ("address" in t.fields) out.add("地址：XX省XX市XX区XX街道")
        if ("signature" in t.fields) out.add("巡检人：张三")
        if ("remark" in t.fields) out.add("备注：第 3 次巡检")
        return out
    }

    /**
     * Arguments are positional. Any field the template lacks is passed as null, or as an empty
     * string for weather, so the preview only carries what the template enables.
     */
    private fun sampleInfo(t: WmTemplate): WatermarkUtil.WmInfo = WatermarkUtil.WmInfo(
        "14:30",
        "2026/10/14",
        "星期三",
        "2026.10.14 14:30",
        if ("weather" in t.fields) "多云 18℃" else "",
        if ("alt" in t.fields) 512.0 else null,
        if ("latlng" in t.fields) 0.123456 else null,
        if ("latlng" in t.fields) 0.123123 else null,
        "WGS84",
        if ("address" in t.fields) "XX省XX市XX区XX街道" else null,
        null,
        null,
        if ("signature" in t.fields) "张三" else null,
        if ("remark" in t.fields) "第 3 次巡检" else null,
        true
    )

    // ============ helpers ============

    private fun gridLp(h: Int = cardH): GridLayout.LayoutParams = GridLayout.LayoutParams().apply {
        // Zero width with column weight 1f splits the row evenly between the two columns. The
        // height defaults to the cardH computed in show().
        width = 0; height = h
        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
        setMargins(dp(5), dp(8), dp(5), dp(2))
    }

    /**
     * Helper for rounded solid backgrounds. The radius is in px, so callers pass dp() values.
     */
    private fun round(color: Int, radiusPx: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = radiusPx.toFloat()
    }
}
