/*
 * A compact colour picker that keeps hue, saturation, value and alpha in one shared float array.
 * Its two inner view classes read that array when they draw and write to it on touch. Dragging on
 * the ring sets the hue. Dragging a bar sets the value or the alpha. Tapping a swatch replaces all
 * four components through setColor. Every change goes through refresh, which redraws the three
 * custom views and rewrites the hex label. A tap on the centre disc passes colorHex() to
 * onConfirm.
 */
package com.zj.sitecamera.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 轻量取色器：HSV 色盘 + 明度条 + 透明度条 + 当前色十六进制显示。
 */
class HueColorPicker(context: Context, initial: Int) : LinearLayout(context) {

    /**
     * Holds hue in degrees (0..360), saturation and value (0..1), and alpha (0..1). HSVToColor
     * reads only the first three entries, so the alpha slot does not disturb it.
     */
    private val hsva = FloatArray(4)
    private val wheel: WheelView
    private val valueBar: BarView
    private val alphaBar: BarView
    private val hexText: TextView

    /**
     * Called only from a touch-down inside the centre disc; while it is null, such taps do
     * nothing.
     */
    var onConfirm: ((String) -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(18), dp(10), dp(18), dp(6))

        val hsv = FloatArray(3)
        Color.colorToHSV(initial, hsv)
        hsva[0] = hsv[0]; hsva[1] = hsv[1]; hsva[2] = hsv[2]
        // ushr keeps the top byte unsigned, so 0x80FF0000 gives 128/255 ≈ 0.502 rather than a
        // negative value.
        hsva[3] = (initial ushr 24) / 255f

        wheel = WheelView(context)
        addView(wheel, LayoutParams(dp(165), dp(165)))

        addView(label("明度"))
        valueBar = BarView(context, MODE_VALUE)
        addView(valueBar, LayoutParams(dp(232), dp(22)).apply { topMargin = dp(2) })

        addView(label("透明度").apply { setPadding(0, dp(10), 0, 0) })
        alphaBar = BarView(context, MODE_ALPHA)
        addView(alphaBar, LayoutParams(dp(232), dp(22)).apply { topMargin = dp(2) })

        hexText = TextView(context).apply {
            textSize = 12f; setTextColor(Color.parseColor("#8A8A8E")); gravity = Gravity.CENTER
        }
        addView(hexText, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(6) })

        // 常用色快捷行
        val swatches = listOf("#FFFFFF", "#1A1A1A", "#F5A623", "#FCC419", "#FA5252", "#2E9BFF", "#40C057", "#9775FA")
        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER }
        swatches.forEachIndexed { i, hex ->
            val c = runCatching { Color.parseColor(hex) }.getOrDefault(Color.WHITE)
            row.addView(View(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c); setStroke(dp(1), Color.parseColor("#C8C8CE")) }
                // View has no setColor, so this call resolves to the picker's own setColor and
                // replaces all four components; the opaque swatches therefore reset alpha to 1.
                setOnClickListener { setColor(c) }
            }, LayoutParams(dp(26), dp(26)).apply { if (i > 0) marginStart = dp(10) })
        }
        addView(row, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        // Draws the initial state and fills the hex label; this runs last because refresh touches
        // every view assigned above.
        refresh()
    }

    /**
     * The result is truncated, e.g. 18 at density 2.625 gives 47 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun label(t: String) = TextView(context).apply {
        text = t; textSize = 12f; setTextColor(Color.parseColor("#8A8A8E")); gravity = Gravity.START
        layoutParams = LayoutParams(dp(232), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setColor(c: Int) {
        val hsv = FloatArray(3); Color.colorToHSV(c, hsv)
        hsva[0] = hsv[0]; hsva[1] = hsv[1]; hsva[2] = hsv[2]; hsva[3] = (c ushr 24) / 255f
        refresh()
    }

    /**
     * Alpha is scaled and rounded, e.g. 0.5 × 255 = 127.5, which rounds to 128.
     */
    fun colorInt(): Int = Color.HSVToColor((hsva[3] * 255).roundToInt(), hsva)

    fun colorHex(): String {
        val c = colorInt()
        // Opaque colours print six digits, e.g. #FF8800; any other alpha prints eight digits with
        // alpha first, e.g. #80FF8800.
        return if (Color.alpha(c) == 255) String.format("#%06X", c and 0xFFFFFF) else String.format("#%08X", c)
    }

    /**
     * The current hue at full saturation and value; it fills the ring pointer and forms the bright
     * end of both bar gradients.
     */
    private fun pureHue(): Int = Color.HSVToColor(floatArrayOf(hsva[0], 1f, 1f))

    private fun refresh() {
        wheel.invalidate(); valueBar.invalidate(); alphaBar.invalidate()
        hexText.text = colorHex()
    }

    // ---- 1. HSV 色盘（外圈色相 + 中心确认钮 + 选中点） ----
    private inner class WheelView(context: Context) : View(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f; val cy = height / 2f
            // A 3dp margin is left inside the view; with a 165px square, outer is 79.5 and ringW ≈
            // 15.1, so the stroke's midline radius is ≈ 72.
            val outer = min(width, height) / 2f - dp(3)
            val ringW = outer * 0.19f
            val radius = outer - ringW / 2f
            val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = ringW
                // The sweep starts at 3 o'clock and runs clockwise on screen, the same convention
                // atan2 gives for y-down touch points, so the colour drawn at an angle equals the
                // hue picked there.
                shader = SweepGradient(cx, cy, intArrayOf(
                    Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED), null)
            }
            canvas.drawCircle(cx, cy, radius, ringPaint)

            // This leaves a gap of half a ring width between the ring's inner edge (outer − ringW)
            // and the disc.
            val btnR = outer - ringW * 1.5f
            // The white base makes a translucent colour appear blended over white.
            canvas.drawCircle(cx, cy, btnR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            canvas.drawCircle(cx, cy, btnR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorInt() })
            canvas.drawCircle(cx, cy, btnR, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp(1).toFloat(); color = 0x33000000 })
            // Contrast is judged on the opaque colour; a luminance above 0.45 switches the label
            // to black.
            val txtDark = Color.luminance(Color.HSVToColor(floatArrayOf(hsva[0], hsva[1], hsva[2]))) > 0.45f
            val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (txtDark) Color.BLACK else Color.WHITE; textSize = btnR * 0.4f; textAlign = Paint.Align.CENTER
            }
            // Shifting the baseline down by 0.36 × textSize roughly centres the glyphs vertically.
            canvas.drawText("确定", cx, txtPaint.textSize * 0.36f + cy, txtPaint)

            // 选中色相指针
            val ang = Math.toRadians(hsva[0].toDouble())
            // The pointer sits on the ring's midline at the hue angle.
            val px = cx + (cos(ang) * radius).toFloat(); val py = cy + (radius * sin(ang)).toFloat()
            canvas.drawCircle(px, py, ringW * 0.4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pureHue() })
            canvas.drawCircle(px, py, ringW * 0.4f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat(); color = Color.WHITE
            })
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val cx = width / 2f; val cy = height / 2f
            val dx = e.x - cx; val dy = e.y - cy
            val d = sqrt(dx * dx + dy * dy)
            val outer = min(width, height) / 2f - dp(3)
            val ringW = outer * 0.19f
            when (e.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // The band runs from 1.6 ring widths inside the outer edge to one ring width
                    // beyond it, so touches slightly off the ring still set the hue.
                    if (d in (outer - ringW * 1.6f)..(outer + ringW)) {
                        val ang = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                        // atan2 returns −180..180; negative angles are shifted, e.g. −90 becomes
                        // 270.
                        hsva[0] = if (ang < 0) ang + 360f else ang
                        // A near-grey or near-black colour is pushed to full saturation or value
                        // so that the hue change is visible.
                        if (hsva[1] < 0.05f) hsva[1] = 1f
                        if (hsva[2] < 0.18f) hsva[2] = 1f
                        refresh()
                    } else if (d < outer - ringW * 1.6f && e.action == MotionEvent.ACTION_DOWN) {
                        onConfirm?.invoke(colorHex())
                    }
                    // Consuming the down event keeps the move events coming; up and cancel fall
                    // through to super.
                    return true
                }
            }
            return super.onTouchEvent(e)
        }
    }

    // ---- 2/3. 明度条 / 透明度条 ----
    private inner class BarView(context: Context, private val mode: Int) : View(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val h = height.toFloat(); val w = width.toFloat()
            // The track fills the middle 68% of the height, and rad is half its thickness, which
            // gives it pill-shaped ends.
            val top = h * 0.16f; val bot = h * 0.84f; val rad = (bot - top) / 2f
            val rect = RectF(0f, top, w, bot)
            if (mode == MODE_ALPHA) {
                // 浅灰底，衬出透明度
                canvas.drawRoundRect(rect, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#EDEDF0")
                })
            }
            val hue = pureHue()
            val grad = if (mode == MODE_VALUE)
                intArrayOf(Color.BLACK, hue)
            else intArrayOf(Color.argb(0, Color.red(hue), Color.green(hue), Color.blue(hue)), hue)
            canvas.drawRoundRect(rect, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = LinearGradient(0f, 0f, w, 0f, grad, null, Shader.TileMode.CLAMP) })

            val v = if (mode == MODE_VALUE) hsva[2] else hsva[3]
            // The thumb centre is clamped to [rad, w − rad], so at v = 0 it sits at rad and stays
            // inside the track.
            val cx2 = (v.coerceIn(0f, 1f) * w).coerceIn(rad, w - rad)
            canvas.drawCircle(cx2, h / 2f, rad * 0.95f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorInt() })
            canvas.drawCircle(cx2, h / 2f, rad * 0.95f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat(); color = Color.WHITE
            })
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_MOVE) {
                val v = (e.x / width).coerceIn(0f, 1f)
                // The bar's x position maps linearly to 0..1; value is floored at 0.02, so a touch
                // at x = 0 gives 0.02, while alpha may reach 0.
                if (mode == MODE_VALUE) hsva[2] = v.coerceAtLeast(0.02f) else hsva[3] = v
                refresh(); return true
            }
            return super.onTouchEvent(e)
        }
    }

    /**
     * These constants select what a BarView draws and edits: the value slot hsva[2] or the alpha
     * slot hsva[3].
     */
    private companion object { const val MODE_VALUE = 0; const val MODE_ALPHA = 1 }
}
