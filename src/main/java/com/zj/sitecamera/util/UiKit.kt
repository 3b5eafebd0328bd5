/*
 * Builds settings screens in code, adding each view to the given LinearLayout in call order:
 * groupLabel adds a caption, card adds a vertical container, and row inflates one setting row into
 * a card. row fills and shows only the parts whose arguments are given, wires its click and switch
 * handlers, and returns a Row handle for later edits. boundedScroll wraps content in a
 * BoundedScrollView whose height is capped at a share of the screen. All sizes are dp values
 * multiplied by display density.
 */
package com.zj.sitecamera.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.materialswitch.MaterialSwitch
import com.zj.sitecamera.R

/**
 * 程序化 UI 工具：设置卡片 / 分组标题 / 设置行。
 * 圆角卡片等视觉样式以可定制的 drawable 提供（bg_card 等），可直接替换资源定制皮肤。
 */
object UiKit {

    /** 设置行句柄，便于后续修改 */
    class Row(
        val root: View,
        val title: TextView,
        val sub: TextView,
        val value: TextView,
        val chev: ImageView,
        val switch: MaterialSwitch,
        val divider: View
    )

    /** 分组标题 */
    fun groupLabel(parent: LinearLayout, text: String): TextView {
        val tv = TextView(parent.context)
        /**
         * The paddings below are dp scaled by density, so 14dp at density 3 is 42px.
         */
        tv.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val d = parent.context.resources.displayMetrics.density
        tv.setPadding((14 * d).toInt(), (18 * d).toInt(), (14 * d).toInt(), (7 * d).toInt())
        tv.text = text
        tv.setTextColor(parent.context.getColor(R.color.sub))
        tv.textSize = 12f
        /**
         * The label is added to parent here, so callers must not add it again; call order alone
         * decides its place above the next card.
         */
        parent.addView(tv)
        return tv
    }

    /** 圆角卡片容器（纵向），背景为 bg_card */
    fun card(parent: LinearLayout): LinearLayout {
        val ctx = parent.context
        val card = LinearLayout(ctx)
        val d = ctx.resources.displayMetrics.density
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.marginStart = (13 * d).toInt()
        lp.marginEnd = (13 * d).toInt()
        card.layoutParams = lp
        card.orientation = LinearLayout.VERTICAL
        card.setBackgroundResource(R.drawable.bg_card)
        parent.addView(card)
        return card
    }

    /**
     * 设置行。
     * @param card 容器卡片
     * @param switchOn 非 null 表示带 switch
     * @param onSwitch 切换回调
     * @param onClick 点击整行回调（箭头类）
     * divider 显式控制分隔线，highlight 值文字标蓝，swEnabled 开关可否拨动。
     */
    fun row(
        card: LinearLayout,
        title: String,
        sub: String? = null,
        value: String? = null,
        iconRes: Int? = null,
        chevron: Boolean = false,
        switchOn: Boolean? = null,
        isLast: Boolean = false,
        divider: Boolean? = null,
        highlight: Boolean = false,
        swEnabled: Boolean = true,
        onSwitch: ((Boolean) -> Unit)? = null,
        onClick: (() -> Unit)? = null
    ): Row {
        val ctx = card.context
        // attachToRoot is false so the row gets LinearLayout params from card but is only added at
        // the end, after every part is set.
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_setting_row, card, false)
        val row = Row(
            view,
            view.findViewById(R.id.tvRowTitle),
            view.findViewById(R.id.tvRowSub),
            view.findViewById(R.id.tvRowValue),
            view.findViewById(R.id.ivRowChev),
            view.findViewById(R.id.swRow),
            view.findViewById(R.id.rowDivider)
        )
        row.title.text = title
        // isNullOrBlank treats null, empty and whitespace-only text alike, so "  " hides the
        // subtitle with GONE, freeing its space.
        if (!sub.isNullOrBlank()) {
            row.sub.visibility = View.VISIBLE
            row.sub.text = sub
        } else {
            row.sub.visibility = View.GONE
        }
        if (!value.isNullOrBlank()) {
            row.value.visibility = View.VISIBLE
            row.value.text = value
        } else {
            row.value.visibility = View.GONE
        }
        // The icon view is not kept in Row, so it can only be set here; without iconRes it keeps
        // the layout's own visibility.
        iconRes?.let {
            val iv = view.findViewById<ImageView>(R.id.ivRowIcon)
            iv.visibility = View.VISIBLE
            iv.setImageResource(it)
            iv.setColorFilter(ctx.getColor(R.color.blue))
        }
        row.chev.visibility = if (chevron) View.VISIBLE else View.GONE

        // isChecked is set before the listener is attached, so building the row does not fire
        // onSwitch with the initial state; with switchOn null, onSwitch is never wired.
        if (switchOn != null) {
            row.switch.visibility = View.VISIBLE
            row.switch.isChecked = switchOn
            row.switch.isEnabled = swEnabled
            row.switch.setOnCheckedChangeListener { _, on -> onSwitch?.invoke(on) }
        }
        // An explicit divider wins over isLast: divider null with isLast true gives GONE, divider
        // true with isLast true gives VISIBLE.
        row.divider.visibility = if (divider ?: !isLast) View.VISIBLE else View.GONE
        if (highlight) row.value.setTextColor(ctx.getColor(R.color.blue))

        // onClick takes priority; a switch row without onClick toggles the switch on a body tap,
        // which fires the change listener and so onSwitch.
        val main = view.findViewById<View>(R.id.rowMain)
        if (onClick != null) {
            main.isClickable = true
            main.setOnClickListener { onClick() }
        } else if (switchOn != null) {
            main.isClickable = true
            main.setOnClickListener { row.switch.toggle() }
        } else {
            main.isClickable = false
        }
        card.addView(view)
        return row
    }

    /**
     * 把 content 包进"按比例高度"的 ScrollView：高度 = min(maxHeight, 内容自然高)，
     * 短内容收缩到真实内容高度，长内容滚动到 maxHeight，隐藏竖向滚动条。
     * @param maxHeightRatio maxHeight 占屏幕高的比例
     */
    fun boundedScroll(ctx: Context, content: View, maxHeightRatio: Float = 0.4f): BoundedScrollView {
        // The cap is screen height times the ratio, at least 240px: 2400px at 0.4 gives 960, while
        // 500px at 0.4 gives 200, raised to 240.
        val maxH = (ctx.resources.displayMetrics.heightPixels * maxHeightRatio).toInt().coerceAtLeast(240)
        val sv = BoundedScrollView(ctx, maxH)
        sv.isVerticalScrollBarEnabled = false
        sv.addView(content)
        return sv
    }

    /**
     * Measures the single child at the available width with unbounded height, then takes the
     * child's height if it is below maxHeightPx, else maxHeightPx.
     */
    class BoundedScrollView(ctx: Context, private val maxHeightPx: Int) : ScrollView(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val horizontalPadding = paddingLeft + paddingRight
            val width = android.view.View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding
            val child = getChildAt(0)
            // 测量子视图真实自然高度
            var contentH = maxHeightPx
            if (child != null && width > 0) {
                child.measure(
                    android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
                )
                // Only heights from 1 to maxHeightPx - 1 replace the cap: with cap 960, a 500px
                // child gives 500, while 1200 or 0 leaves 960 and taller content scrolls.
                if (child.measuredHeight in 1 until maxHeightPx) contentH = child.measuredHeight
            }
            // 覆盖高度为 min(maxHeight, 内容)
            super.onMeasure(widthMeasureSpec, android.view.View.MeasureSpec.makeMeasureSpec(contentH, android.view.View.MeasureSpec.EXACTLY))
            // 如果实际可见高度超过 maxHeight，强制收到 maxHeight
            if (measuredHeight > maxHeightPx) {
                // Clamps again so the final height never exceeds maxHeightPx whatever
                // super.onMeasure reports.
                setMeasuredDimension(measuredWidth, maxHeightPx)
            }
        }
    }
}
