/*
 * Renders a photo watermark as a separate bitmap block, pastes it at the bottom-left of a mutable
 * copy of the photo, and can add a team logo at the top-right. Callers gather data first:
 * buildInfo fills a WmInfo for the clock1, clock2 and record templates, and buildLines builds
 * ready text lines for classic, card and plain. Both results go to draw, which takes the photo's
 * shorter side as the reference, picks a block builder through renderBlock, shrinks the block if
 * it is wider than the photo minus margins, and draws it. Every size derives from reference/32 ×
 * Prefs.textScale percent, and Prefs is read on each call, so setting changes apply on the next
 * render.
 */
package com.zj.sitecamera.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.zj.sitecamera.data.Prefs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * 水印渲染。
 * 模板：classic / card / plain / clock1 / clock2 / record；位置锚点：placeStyle（code / name / both）。
 */
object WatermarkUtil {

    /**
     * Formatted strings plus nullable values; block builders drop a row whose field is null or
     * blank. plainPlace makes placeLineOf ignore Prefs.placeStyle, use both code and name, and
     * strip their label prefixes.
     */
    data class WmInfo(
        val hm: String, val date: String, val week: String,
        val recordTime: String,
        val weather: String, val alt: Double?,
        val lng: Double?, val lat: Double?, val crs: String,
        val address: String?, val place: String?, val code: String?,
        val signature: String?, val remark: String?,
        val plainPlace: Boolean = false
    )

    /**
     * Unknown keys, including "ymdhmsw", fall to the full pattern; Locale.CHINA makes E render as
     * a Chinese weekday. A new formatter is built per call, so no SimpleDateFormat instance is
     * shared.
     */
    fun formatTime(d: Date): String = when (Prefs.wmTimeFmt) {
        "ymd" -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d)
        "ymdhm" -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(d)
        "hms" -> SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(d)
        else -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA).format(d)
    }
    /**
     * Mirrors formatTime's branches and fallback, so the label always matches the pattern actually
     * used.
     */
    fun timeFmtLabel() = when (Prefs.wmTimeFmt) {
        "ymdhm" -> "年-月-日 时:分"
        "ymd" -> "年-月-日"
        "hms" -> "时:分:秒"
        else -> "年-月-日 时:分:秒 星期"
    }

    /**
     * linkedMapOf keeps insertion order, so iterating lists the formats in this order; "ymdhmsw"
     * is served by formatTime's else branch.
     */
    val TIME_FMTS = linkedMapOf(
        "ymdhmsw" to "年-月-日 时:分:秒 星期", "ymdhm" to "年-月-日 时:分",
        "ymd" to "年-月-日", "hms" to "时:分:秒"
    )

    // ---- 统一的信息收集 + 统一的内容行拼装 ----

    private fun noProvince(addr: String): String {
        // Strips up to and including the first '省' only when it sits at index 0..4, e.g. "广东省广州市"
        // (index 2) → "广州市"; a later '省' or none (indexOf gives -1) leaves the text unchanged.
        val i = addr.indexOf('省'); if (i in 0..4) return addr.substring(i + 1); return addr
    }

    /**
     * Builds the single place line used by clock1, clock2 and record; with null info and style
     * "code" the result is empty, with "name" or "both" it is "位置名称：未分类".
     */
    private fun placeLineOf(info: WmInfo?): String {
        val style = if (info?.plainPlace == true) "both" else Prefs.placeStyle
        val sb = StringBuilder()
        val parts = placeParts(style, info?.code, info?.place)
        if (info?.plainPlace == true) {
            // Plain mode concatenates with no separator, e.g. code "A1", name "仓库" → "A1仓库".
            parts.forEach { sb.append(it.removePrefix("位置编码：").removePrefix("位置名称：")) }
        } else {
            // Otherwise the labelled parts are joined by a full-width space.
            for (i in parts.indices) { if (i > 0) sb.append("　"); sb.append(parts[i]) }
        }
        return sb.toString()
    }

    /**
     * 由 style 决定渲染哪段"位置编码："/"位置名称："；
     * 无编码不显示编码段，名称为空时显示"未分类"。
     */
    fun placeParts(style: String, code: String?, name: String?): List<String> {
        val list = ArrayList<String>()
        if (style == "code" || style == "both") {
            // The code part appears only for a non-blank code; the name part is always added for
            // "name"/"both", and any other style yields an empty list. Example: "both", code null,
            // name "  " → ["位置名称：未分类"].
            if (!code.isNullOrBlank()) list.add("位置编码：" + code)
        }
        if (style == "name" || style == "both") {
            val p = name?.trim().orEmpty()
            list.add("位置名称：" + (if (p.isBlank() || p == "未分类") "未分类" else p))
        }
        return list
    }

    /**
     * Color.parseColor throws on malformed strings, so every bad colour setting silently becomes
     * the template's default.
     */
    private fun parse(hex: String, def: Int): Int = try { Color.parseColor(hex) } catch (e: Exception) { def }
    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale.
     */
    private fun f6(v: Double) = String.format(Locale.US, "%.6f", v)
    private fun f5(v: Double) = String.format(Locale.US, "%.5f", v)
    private fun f1(v: Double) = String.format(Locale.US, "%.1f", v)
    /**
     * The first matching keyword wins, so "雨夹雪" shows snow and "多云转阴" shows cloud; callers omit
     * the icon and its space when this returns "".
     */
    fun weatherIcon(weather: String) = when {
        weather.isBlank() -> ""
        weather.contains("雪") -> "❄️"
        weather.contains("雨") -> "🌧️"
        weather.contains("多云") -> "⛅️"
        weather.contains("阴") -> "☁️"
        weather.contains("晴") -> "☀️"
        weather.contains("雾") || weather.contains("霾") -> "🌫️"
        else -> ""
    }

    /**
     * 按 style 分派渲染水印块；padToWidth 大于块宽时在右侧补透明到该宽度。
     */
    fun renderBlock(
        refW: Int, lines: List<String>, info: WmInfo?, fontColor: String, bgColor: String,
        bgAlpha: Int, style: String, title: String?, padToWidth: Int = 0
    ): Bitmap {
        // clock1 takes fontColor as the time/badge colour (default blue), record takes bgColor as
        // header colour, and classic parses its own strings and also handles card, plain and any
        // unknown style.
        val bmp = when (style) {
            "clock1" -> blockClock1(refW, info, parse(fontColor, 0xFF2E9BFF.toInt()), bgColor, bgAlpha)
            "clock2" -> blockClock2(refW, info, parse(fontColor, 0xFFFFFFFF.toInt()), bgColor, bgAlpha)
            "record" -> blockRecord(refW, info, parse(fontColor, 0xFF1A1A1A.toInt()), parse(bgColor, 0xFF4A7FDB.toInt()), bgAlpha, title)
            else -> blockClassic(refW, lines, fontColor, bgColor, bgAlpha, style, title)
        }
        // Default padToWidth 0 keeps the block as is; otherwise the original block is recycled, so
        // callers must use only the returned bitmap.
        if (padToWidth <= bmp.width) return bmp
        // 左对齐，右侧补透明到目标宽。
        val out = Bitmap.createBitmap(padToWidth, bmp.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bmp, 0f, 0f, null); bmp.recycle(); return out
    }

    /**
     * 叠加团队logo（右上角，独立于水印）：
     * 边长 = 照片宽 × logoRatio（<=0 时取 4.4%）；logoAlpha=透明度(%)。
     */
    private fun drawTeamLogo(canvas: Canvas, photoW: Int, logoRatio: Float, logo: Bitmap?, logoAlpha: Int) {
        // Needs both the Prefs.logoOn switch and a logo; any failure while scaling or drawing is
        // swallowed so the photo is still returned.
        if (!Prefs.logoOn || logo == null) return
        try {
            val ratio = if (logoRatio > 0f) logoRatio else 0.044f
            // Example: photoW 4000 with default ratio → side 176, margin 61, logo drawn at x 3763,
            // y 61.
            val side = (photoW * ratio).toInt().coerceAtLeast(16)
            val m = (side * 0.35f).toInt().coerceAtLeast(6)
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Opacity is clamped to 10–100 percent, so the logo is never fully invisible; 50 gives
            // alpha 127.
            p.alpha = (logoAlpha.coerceIn(10, 100) * 255 / 100)
            val scaled = Bitmap.createScaledBitmap(logo, side, side, true)
            canvas.drawBitmap(scaled, (photoW - side - m).toFloat(), m.toFloat(), p)
            // createScaledBitmap can return the same instance when sizes already match; only a new
            // copy is recycled, keeping the caller's logo usable.
            if (scaled !== logo) scaled.recycle()
        } catch (ignored: Exception) {
        }
    }

    /** 把水印块贴到照片左下角，并按需叠加团队 logo。 */
    fun draw(
        src: Bitmap, lines: List<String>, fontColor: String = "#FFFFFF", bgColor: String = "#16324F",
        bgAlpha: Int = 80, style: String = "classic", title: String? = null, info: WmInfo? = null,
        logoRatio: Float = -1f, logo: Bitmap? = null, logoAlpha: Int = 100
    ): Bitmap {
        // 时间模板/记录表不依赖构成行；其它模板无内容时只叠 logo，无 logo 原样返回
        val infoStyle = style == "clock1" || style == "clock2" || style == "record"
        // Line-based templates with no lines and no title have nothing to draw; with no logo the
        // same src instance comes back, not a copy.
        if (lines.isEmpty() && title.isNullOrBlank() && !infoStyle) {
            if (logo == null) return src
            // Copying gives a mutable ARGB_8888 bitmap, so src itself is never drawn on.
            val logoOnly = src.copy(Bitmap.Config.ARGB_8888, true)
            drawTeamLogo(Canvas(logoOnly), logoOnly.width, logoRatio, logo, logoAlpha)
            return logoOnly
        }
        // The shorter side drives sizing, so portrait and landscape shots of one sensor get equal
        // text sizes.
        val ref = min(src.width, src.height)
        var block = renderBlock(ref, lines, info, fontColor, bgColor, bgAlpha, style, title)
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val s = Prefs.textScale / 100f
        // Half a base font size, e.g. ref 3000, textScale 100 → 3000/32 × 0.5 ≈ 46.9 px.
        val margin = ref / 32f * s * 0.5f
        val avail = out.width - margin * 2f
        // Only shrinks, never enlarges; the avail > 0 check guards against a photo narrower than
        // both margins.
        if (block.width > avail && avail > 0) {
            // Example: block 3000 px wide, avail 2906 → scale ≈ 0.969 with height reduced by the
            // same factor, keeping the aspect.
            val scale = avail / block.width
            val sc = Bitmap.createScaledBitmap(
                block, avail.toInt().coerceAtLeast(1), (block.height * scale).toInt().coerceAtLeast(1), true)
            block.recycle(); block = sc
        }
        // The bottom margin is 1.2 times the side margin.
        canvas.drawBitmap(block, margin, out.height - block.height - margin * 1.2f, null)
        // The block is only an intermediate image, so it is freed once drawn.
        block.recycle()
        drawTeamLogo(canvas, out.width, logoRatio, logo, logoAlpha)
        return out
    }

    // ---------- 经典行排版（默认矩形背景 / card 圆角背景 / plain 仅文字） ----------
    private fun blockClassic(
        W: Int, lines: List<String>, fgC: String, bgC: String, bgAlpha: Int, style: String, title: String?
    ): Bitmap {
        // textScale 做字号缩放
        val s = Prefs.textScale / 100f
        // Example: W 3000, textScale 100 → fontSize 93.75, pad ≈ 46.9, row height ≈ 135.9, title
        // band ≈ 140.6.
        val Wf = W.toFloat()
        val fontSize = Wf / 32f * s
        val pad = fontSize * 0.5f
        val lineH = fontSize * 1.45f
        val gapTitle = fontSize * 1.5f

        // A zero bgAlpha gives no background even for classic or card, which moves the text
        // shadows to their darker variant.
        val bgOn = style != "plain" && bgAlpha > 0
        // 构成行里已含位置编码/名称则不重复标题
        val placeLine = lines.firstOrNull { it.startsWith("位置编码：") || it.startsWith("位置名称：") }
        // The title is dropped when the first place line already contains its text, so the same
        // name is not printed twice.
        val dupTitle = !title.isNullOrBlank() && placeLine != null && placeLine.contains(title)
        val showTitle = !title.isNullOrBlank() && !dupTitle
        // Wraps at 62% of the reference side; fitLines measures with a default Paint at this size,
        // not the drawing paint.
        val lines = fitLines(lines, Wf * 0.62f, fontSize)

        // 文字带柔和投影；有背景时投影更淡
        val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize = fontSize; color = parse(fgC, 0xFFFFFFFF.toInt())
            // With a background the shadow is paler and closer; bare text gets a darker, deeper
            // shadow to stay readable on the photo.
            setShadowLayer(fontSize * 0.12f, 0f, fontSize * (if (bgOn) 0.06f else 0.1f),
                if (bgOn) Color.argb(160, 0, 0, 0) else Color.argb(220, 0, 0, 0))
        }
        // Paint(txtPaint) copies colour and shadow; only typeface and size (15% larger) change for
        // the title.
        val titlePaint = Paint(txtPaint).apply {
            typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD); textSize = fontSize * 1.15f
        }
        val titleW = if (showTitle && title != null) titlePaint.measureText(title) else 0f
        // No lines gives zero width, so the block can hold only the title.
        val textW = if (lines.isEmpty()) 0f else lines.maxOf { txtPaint.measureText(it) }
        val contentW = maxOf(titleW, textW)
        val totalH = (if (showTitle) gapTitle else 0f) + lines.size * lineH + pad * 2
        val totalW = contentW + pad * 2

        // createBitmap rejects zero sizes, hence the minimum of 1 px when everything is empty.
        val bmp = Bitmap.createBitmap(totalW.toInt().coerceAtLeast(1), totalH.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // 背景：plain 或透明度为 0 不绘制；card 圆角盒；其余矩形
        if (bgOn) {
            // setting alpha afterwards replaces the colour's own alpha, so opacity comes from
            // bgAlpha alone; 80 percent → 204.
            val bgRaw = parse(bgC, Color.argb(204, 22, 50, 79))
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = bgRaw; alpha = bgAlpha.coerceIn(0, 100) * 255 / 100
            }
            if (style == "card") {
                // Card corners use 0.35 of the font size.
                val r = fontSize * 0.35f
                c.drawRoundRect(0f, 0f, totalW, totalH, r, r, bg)
            } else {
                c.drawRect(0f, 0f, totalW, totalH, bg)
            }
        }
        var y = pad
        if (showTitle && title != null) {
            // Title baseline sits at 80% of its band; each text line's baseline sits 0.9 font
            // sizes below its row top.
            c.drawText(title, pad, y + gapTitle * 0.8f, titlePaint)
            y += gapTitle
        }
        for (line in lines) {
            c.drawText(line, pad, y + fontSize * 0.9f, txtPaint)
            y += lineH
        }
        return bmp
    }

    // ---------- 时间模板1（整块统一背景，日期徽章可换色） ----------
    private fun blockClock1(W: Int, info: WmInfo?, badge: Int, bgC: String, bgAlpha: Int): Bitmap {
        // Same base size as the other templates, so switching templates keeps comparable scale.
        val font = W / 32f * (Prefs.textScale / 100f)
        val pad = font * 0.6f

        val hhmmSize = font * 2.90f
        val dateSize = font * 1.02f
        val weekSize = font * 0.92f
        val labelSize = font * 1.0f
        val hhmmPaint = clock1Txt(hhmmSize, badge, bold = true)
        val datePaint = clock1Txt(dateSize, 0xFFFFFFFF.toInt())
        val weekPaint = clock1Txt(weekSize, 0xFFFFFFFF.toInt())
        val labelPaint = clock1Txt(labelSize, 0xFFFFFFFF.toInt())

        // A null info still renders a header with "--:--" so the block has a visible shape.
        val hhmm = info?.hm ?: "--:--"
        val week = info?.week ?: ""
        val date = info?.date ?: ""
        val weather = info?.weather ?: ""
        val icon = weatherIcon(weather)
        val line2 = StringBuilder().apply {
            if (weather.isNotBlank()) { if (icon.isNotBlank()) append("$icon "); append(weather) }
            info?.alt?.let { if (isNotEmpty()) append("　"); append("海拔 ${f1(it)}米") }
        }.toString()
        // The coordinate system name is shown only when it is not WGS84.
        val coord = if (info?.lng != null && info?.lat != null)
            (if (info?.crs == "WGS84") "经纬度：${f6(info.lng)}E, ${f6(info.lat)}N"
            else "经纬度(${info?.crs})：${f6(info.lng)}E, ${f6(info.lat)}N") else ""
        val addr = info?.address?.takeIf { it.isNotBlank() }?.let { "地　址：$it" } ?: ""
        val place = placeLineOf(info)       // 位置编码/位置名称 统一走单位置锚点样式

        // The week pill and date text stack to the right of the time; the right column is as wide
        // as the wider of the two.
        val badgePadX = font * 0.4f
        val badgeH = font * 1.3f
        val weekW = weekPaint.measureText(week)
        val badgeW = weekW + badgePadX * 2
        val dateTextW = datePaint.measureText(date)
        val dateW = maxOf(badgeW, dateTextW)
        val hhmmW = hhmmPaint.measureText(hhmm)
        val gap = font * 0.5f
        val headerW = hhmmW + gap + dateW
        val hhmmH = hhmmSize * 1.12f

        val bodyLines = ArrayList<String>()
        if (coord.isNotBlank()) bodyLines.add(coord)
        if (addr.isNotBlank()) bodyLines.add(addr)
        if (place.isNotBlank()) bodyLines.add(place)
        fun bw(s: String) = labelPaint.measureText(s)
        val bodyW = bodyLines.maxOfOrNull { bw(it) } ?: 0f
        val line2W = if (line2.isNotBlank()) bw(line2) else 0f
        // The divider and block width follow the widest of header, weather line and body lines.
        val contentW = maxOf(headerW, bodyW, line2W)
        val bodyLineH = font * 1.5f
        val dividerGap = font * 0.38f
        val divPaint = Paint().apply {
            color = Color.argb(150, 255, 255, 255); strokeWidth = font * 0.03f
        }
        // 动态高度：头部 + 分隔线 + 有行才加 + 内容
        val hasLine2 = line2.isNotBlank()
        // Height counts the divider gap above and below; the weather line adds a row only when
        // present.
        val headerBottom = pad + hhmmH + dividerGap * 2
        val totalH = headerBottom + (if (hasLine2) bodyLineH else 0f) + bodyLines.size * bodyLineH + pad
        val totalW = contentW + pad * 2

        val bmp = Bitmap.createBitmap(totalW.toInt().coerceAtLeast(1), totalH.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // bgAlpha 0 leaves the block transparent, relying on text shadows.
        if (bgAlpha > 0) {
            val bg = Paint().apply { color = parse(bgC, 0xFF000000.toInt()); alpha = bgAlpha.coerceIn(0, 100) * 255 / 100 }
            c.drawRect(0f, 0f, totalW, totalH, bg)
        }

        var y = pad
        // The time baseline sits at 80% of its 1.12× row height.
        c.drawText(hhmm, pad, y + hhmmH * 0.80f, hhmmPaint)
        val rightX = pad + hhmmW + gap
        val badgeTop = y + font * 0.3f
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = badge }
        // Corner radius of half the height gives the pill fully round ends.
        c.drawRoundRect(RectF(rightX, badgeTop, rightX + badgeW, badgeTop + badgeH), badgeH / 2, badgeH / 2, badgePaint)
        c.drawText(week, rightX + badgePadX, badgeTop + badgeH * 0.72f, weekPaint)
        // The date is positioned from the pill's bottom, not from the header height.
        c.drawText(date, rightX + font * 0.05f, badgeTop + badgeH + font * 1.15f, datePaint)
        y +=  hhmmH

        y += dividerGap
        // The divider spans the full content width at the midpoint of the two gaps.
        c.drawLine(pad, y, pad + contentW, y, divPaint)
        y += dividerGap
        // Body rows use the label paint; the weather row precedes coordinates, address and place.
        if (hasLine2) { c.drawText(line2, pad, y + labelSize * 0.95f, labelPaint); y += bodyLineH }
        for (bl in bodyLines) { c.drawText(bl, pad, y + labelSize * 0.95f, labelPaint); y += bodyLineH }
        return bmp
    }
    /**
     * One shadow style for every clock1 text; its radius and offset scale with the text size.
     */
    private fun clock1Txt(sz: Float, color: Int, bold: Boolean = false): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sz; this.color = color
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // 透明背景下字靠阴影勾边可读
            setShadowLayer(sz * 0.10f, 0f, sz * 0.05f, Color.argb(170, 0, 0, 0))
        }

    // ---------- 时间模板2（左大时间 + 竖条 + 日期/星期，下方多行信息，字带阴影） ----------
    private fun blockClock2(W: Int, info: WmInfo?, color: Int, bgC: String, bgAlpha: Int): Bitmap {
        // Clock2 has no padding: content starts at x 0 and y 0 of the block.
        val font = W / 32f * (Prefs.textScale / 100f)
        val hhmmSize = font * 2.90f          // 上部时间最大
        val dateSize = font * 1.05f
        val infoSize = font * 1.0f
        val addrSize = font * 0.98f
        val smallSize = font * 0.95f
        // 文字统一带黑色阴影，透明底也能读
        val hhmmPaint = clock2Txt(hhmmSize, color, bold = true)
        val datePaint = clock2Txt(dateSize, color)
        val infoPaint = clock2Txt(infoSize, color, bold = true)
        val addrPaint = clock2Txt(addrSize, color)
        val coordPaint = clock2Txt(smallSize, color)

        val hhmm = info?.hm ?: "--:--"
        val date = info?.date ?: ""
        val week = info?.week ?: ""
        val weather = info?.weather ?: ""
        val icon = weatherIcon(weather)
        val line2 = StringBuilder().apply {
            if (weather.isNotBlank()) { if (icon.isNotBlank()) append("$icon "); append(weather) }
            info?.alt?.let { if (isNotEmpty()) append("　"); append("海拔 ${f1(it)}米") }
        }.toString()
        // Always labels plain "经纬度：" with degree signs, regardless of the coordinate system.
        val coord = if (info?.lng != null && info?.lat != null)
            "经纬度：${f6(info.lng)}°E ,${f6(info.lat)}°N" else ""
        val addr = info?.address ?: ""
        val place = placeLineOf(info)   // 与其它模板一致受 placeStyle/plainPlace 控制

        // 竖条高度按日期字号设定，覆盖日期/星期两行
        val hhmmW = hhmmPaint.measureText(hhmm)
        val badgePad = font * 0.14f          // 竖条宽度
        val gapAfterHm = font * 0.42f
        val dateColW = maxOf(datePaint.measureText(date), datePaint.measureText(week))
        val badgeLeft = hhmmW + gapAfterHm
        val badgeRight = badgeLeft + badgePad
        val dateX = gapAfterHm + badgeRight  // 日期列起始
        val headerW = dateColW + dateX
        // 2.5 date sizes lets the bar span both the date and week lines.
        val badgeH = datePaint.textSize * 2.5f
        val hhmmH = hhmmSize * 1.12f

        val lineH = font * 1.45f
        val line2W = if (line2.isNotBlank()) infoPaint.measureText(line2) else 0f
        val addrW = if (addr.isNotBlank()) addrPaint.measureText(addr) else 0f
        val placeW = if (place.isNotBlank()) infoPaint.measureText(place) else 0f
        // Coordinate width includes the pill's 0.9-font horizontal padding so the pill fits inside
        // the block.
        val coordW = if (coord.isNotBlank()) coordPaint.measureText(coord) + font * 0.9f else 0f
        val totalW = maxOf(headerW, line2W, addrW, placeW, coordW)
        // Weather and coordinate rows take 1.15 row heights each, address and place one each.
        var totalH = hhmmH
        if (line2.isNotBlank()) totalH += lineH * 1.15f
        if (coord.isNotBlank()) totalH += lineH * 1.15f
        if (addr.isNotBlank()) totalH += lineH
        if (place.isNotBlank()) totalH += lineH

        val bmp = Bitmap.createBitmap(totalW.toInt().coerceAtLeast(1), totalH.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        if (bgAlpha > 0) {
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = parse(bgC, 0xFF808080.toInt()); alpha = bgAlpha.coerceIn(0, 100) * 255 / 100
            }
            // The whole block gets rounded corners of 0.30 font when bgAlpha is positive.
            c.drawRoundRect(RectF(0f, 0f, totalW, totalH), font * 0.30f, font * 0.30f, bg)
        }

        var y = 0f
        c.drawText(hhmm, 0f, y + hhmmH * 0.80f, hhmmPaint)
        val hmBase = y + hhmmH * 0.80f
        val badgePush = datePaint.textSize * 0.28f   // 竖条底边比时间基线略低
        // The bar's bottom ends slightly below the time baseline by 0.28 date sizes.
        val badgeTop = hmBase - badgeH + badgePush
        // The bar colour is fixed and ignores fontColor.
        val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFF5A623.toInt() }
        c.drawRoundRect(RectF(badgeLeft, badgeTop, badgeRight, badgeTop + badgeH), badgePad / 2, badgePad / 2, bp)
        // Date baseline is near the bar top; the week line is 1.35 date sizes lower.
        val dateBase = badgeTop + datePaint.textSize * 0.95f
        c.drawText(date, dateX, dateBase, datePaint)
        c.drawText(week, dateX, dateBase + datePaint.textSize * 1.35f, datePaint)

        y += hhmmH
        // Rows place their baseline one small size below the running y.
        if (line2.isNotBlank()) { c.drawText(line2, 0f, y + smallSize, infoPaint); y += lineH * 1.15f }
        if (coord.isNotBlank()) {
            // 经纬度行底下铺一条圆角底色，宽 = 文字宽 + 0.9 字号
            val coordH = lineH * 0.95f
            val coordPadX = font * 0.9f
            val bgW = coordPaint.measureText(coord) + coordPadX
            val cb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = parse(bgC, 0xFF808080.toInt()); alpha = bgAlpha.coerceIn(0, 100) * 255 / 100
            }
            val bgTop = y + font * 0.12f
            c.drawRoundRect(RectF(0f, bgTop, bgW, bgTop + coordH),
                coordH / 2, coordH / 2, cb)
            // Text is inset by half the padding so it is centred horizontally in the pill.
            c.drawText(coord, coordPadX * 0.5f, bgTop + coordH * 0.7f, coordPaint)
            y += lineH * 1.15f
        }
        if (addr.isNotBlank()) { c.drawText(addr, 0f, y + smallSize, addrPaint); y += lineH }
        // Place is the last row, so y is not advanced afterwards.
        if (place.isNotBlank()) c.drawText(place, 0f, y + smallSize, infoPaint)
        return bmp
    }
    /**
     * Every current caller keeps the shadow default on.
     */
    private fun clock2Txt(sz: Float, color: Int, bold: Boolean = false, shadow: Boolean = true): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sz; this.color = color
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            if (shadow) setShadowLayer(sz * 0.12f, 0f, sz * 0.06f, Color.argb(200, 0, 0, 0))
        }

    // ---------- 记录表模板（彩色表头 + 标签/值 两列，值列对齐） ----------
    private fun blockRecord(W: Int, info: WmInfo?, col: Int, headerBg: Int, bgAlpha: Int, title: String?): Bitmap {
        // Row height 1.55 and header 1.75 font sizes; pad insets columns, vPad pads above and
        // below the rows.
        val font = W / 32f * (Prefs.textScale / 100f)
        val pad = font * 0.7f
        val vPad = font * 0.5f
        val rowH = font * 1.55f
        val headH = font * 1.75f

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = font; color = col }
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = font * 1.08f; color = 0xFFFFFFFF.toInt(); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // A non-WGS84 system is appended after the numbers, e.g. "…，30.12345(GCJ02)" if crs is
        // that string.
        val crsTag = if (info != null && info.crs != "WGS84") "(${info.crs})" else ""
        // Five decimals and a full-width comma, unlike clock1's six-decimal E/N form.
        val coord = if (info?.lng != null && info?.lat != null)
            "经纬度：${f5(info.lng)}，${f5(info.lat)}$crsTag" else null
        // 地址显示前去掉省级前缀
        val addrSh = info?.address?.let { noProvince(it) }
        val weatherSb = StringBuilder()
        val w = info?.weather
        if (!w.isNullOrBlank()) {
            weatherIcon(w).let { if (it.isNotBlank()) weatherSb.append("$it ") }
            weatherSb.append(w)
        }
        info?.alt?.let { if (weatherSb.isNotEmpty()) weatherSb.append("　"); weatherSb.append("海拔 ${f1(it)}米") }
        // An empty weather/altitude result becomes null so its row is dropped.
        val weatherL = weatherSb.toString().takeIf { it.isNotBlank() }
        // 位置锚点按 placeStyle 统一渲染
        val place = placeLineOf(info)
        // Blank place becomes null so rowRec drops that row too.
        val place2 = if (place.isBlank()) null else place
        // Rows keep this fixed order; rowRec removes any whose value is null or blank, so a null
        // info leaves only the header.
        val rows = listOfNotNull(
            rowRec("拍摄时间", info?.recordTime ?: ""),
            rowRec("天　　气", weatherL),
            rowRec("经纬度", coord),
            rowRec("地　　点", addrSh),
            rowRec("位　　置", place2),
            rowRec("备　　注", info?.remark),
            rowRec("巡 检 人", info?.signature)
        )
        // Values start at a fixed x from the width of "拍摄时间：", so they line up; other labels are
        // padded with spaces to about that width.
        val labelW = labelPaint.measureText("拍摄时间：")
        val valW = rows.maxOfOrNull { labelPaint.measureText(it.second) } ?: 0f
        // A blank or null title falls back to "工程记录". The block is at least as wide as the title
        // plus the dot's room on either side, so the centred title stays whole.
        val hTitle = if (!title.isNullOrBlank()) title else "工程记录"
        val contentW = maxOf(labelW + valW, titlePaint.measureText(hTitle) + pad)
        val totalW = contentW + pad * 2
        // Height is the header plus one row height per kept row plus vPad above and below.
        val totalH = headH + rows.size * rowH + vPad * 2

        val bmp = Bitmap.createBitmap(totalW.toInt().coerceAtLeast(1), totalH.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // 表体与表头共用 bgAlpha 透明度（0~100）
        val r = font * 0.28f
        // 0xF5F5F5 has no alpha bits, but setting alpha afterwards gives the body bgAlpha opacity.
        val bodyP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF5F5F5; alpha = bgAlpha.coerceIn(0, 100) * 255 / 100 }
        c.drawRoundRect(RectF(0f, 0f, totalW, totalH), r, r, bodyP)
        // 表头只留上圆角，下半补成直角
        val hp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = headerBg; alpha = bgAlpha.coerceIn(0, 100) * 255 / 100 }
        // Header round rect plus a rectangle over its lower half leaves only the top corners
        // rounded.
        c.drawRoundRect(RectF(0f, 0f, totalW, headH), r, r, hp)
        c.drawRect(0f, headH / 2f, totalW, headH, hp)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFCC419.toInt() }
        // The dot sits near the left edge, vertically centred in the header.
        c.drawCircle(pad * 0.9f, headH / 2, font * 0.16f, dot)
        // Title is centred on the full block width with its baseline at 68% of the header.
        c.drawText(hTitle, (totalW - titlePaint.measureText(hTitle)) / 2f, headH * 0.68f, titlePaint)

        var y = headH + vPad
        for ((label, value) in rows) {
            val l = "$label："
            c.drawText(l, pad, y + font * 0.98f, labelPaint)
            c.drawText(value, pad + labelW + font * 0.15f, y + font * 0.98f, labelPaint)
            y += rowH
        }
        return bmp
    }
    /**
     * Returns null for null or blank values so listOfNotNull can skip the row.
     */
    private fun rowRec(l: String, v: String?): Pair<String, String>? =
        if (v.isNullOrBlank()) null else Pair(l, v)

    /** 按偏好开关收集水印元数据；坐标按 Prefs.crs 转换。 */
    fun buildInfo(
        lng: Double?, lat: Double?, address: String?, date: Date,
        placeName: String?, placeCode: String?, altitude: Double?
    ): WmInfo {
        // Conversion runs only when both coordinates exist; the returned pair's first is used as
        // latitude.
        val crs = Prefs.crs
        val (dlat, dlng) = if (lat != null && lng != null) {
            val d = GeoUtil.convert(lat, lng, crs); Pair(d.first, d.second)
        } else Pair(lat, lng)
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, so minus 1 indexes this Sunday-first array.
        val wkFull = arrayOf("星期日","星期一","星期二","星期三","星期四","星期五","星期六")
        val cal = Calendar.getInstance().apply { time = date }
        // Each template reads its own field: clock templates use hm/date/week, record uses
        // recordTime.
        val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(date)
        val dateStr = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(date)
        val week = wkFull[cal.get(Calendar.DAY_OF_WEEK)-1]
        val recordTime = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(date)
        // 开关关闭的字段置空
        val weather = if (Prefs.wmWeather) WeatherUtil.current() else ""
        val altV = if (Prefs.wmAlt) altitude else null
        // Arguments are positional in WmInfo's order (lng before lat); place name and code are
        // passed through always, leaving placeStyle to decide later.
        return WmInfo(
            hm, dateStr, week, recordTime, weather, altV,
            if (Prefs.wmLatLng) dlng else null, if (Prefs.wmLatLng) dlat else null,
            crs, if (Prefs.wmAddress) address else null, placeName, placeCode,
            if (Prefs.wmSignature && Prefs.inspectorName.isNotBlank()) Prefs.inspectorName else null,
            if (Prefs.wmRemark && Prefs.remark.isNotBlank()) Prefs.remark else null
        )
    }

    /** 元数据→水印文字行。timeText 由调用方格式化；其余字段走偏好开关。 */
    fun buildLines(
        lng: Double?, lat: Double?, address: String?, timeText: String,
        placeName: String?, placeCode: String?, altitude: Double?
    ): List<String> {
        val lines = ArrayList<String>()
        // Line order is fixed: time, weather/altitude, coordinates, address, inspector, remark,
        // place.
        if (Prefs.wmTime) lines.add("时间：" + timeText)
        // 天气/海拔 同一行
        val w = ArrayList<String>()
        if (Prefs.wmWeather && WeatherUtil.current().isNotBlank()) w.add("天气：" + WeatherUtil.current())
        if (Prefs.wmAlt && altitude != null) w.add("海拔：${String.format("%.1f", altitude)}米")
        // Weather and altitude share a line joined by a full-width space, which fitLines can
        // split.
        if (w.isNotEmpty()) lines.add(w.joinToString("　"))
        if (Prefs.wmLatLng && lng != null && lat != null) {
            val sys = Prefs.crs
            // Destructured as (lat, lng), matching buildInfo's reading of the converted pair.
            val (dlat, dlng) = GeoUtil.convert(lat, lng, sys)
            lines.add(if (sys == "WGS84") "经度：${GeoUtil.fmt(dlng)}　纬度：${GeoUtil.fmt(dlat)}"
                      else "经度($sys)：${GeoUtil.fmt(dlng)}　纬度($sys)：${GeoUtil.fmt(dlat)}")
        }
        if (Prefs.wmAddress) { address?.takeIf { it.isNotBlank() }?.let { lines.add("地址：$it") } }
        if (Prefs.wmSignature && Prefs.inspectorName.isNotBlank()) lines.add("巡检人：" + Prefs.inspectorName)
        if (Prefs.wmRemark && Prefs.remark.isNotBlank()) lines.add("备注：" + Prefs.remark)
        // Uses Prefs.placeStyle directly; blockClassic's title de-duplication looks for these
        // labelled prefixes.
        val pl = placeParts(Prefs.placeStyle, placeCode, placeName)
        if (pl.isNotEmpty()) lines.add(pl.joinToString("　"))
        return lines
    }

    /** 超宽且含全角空格的行在第一个全角空格处断开；前段仍超宽且后段还可拆时两段分别再拆。 */
    fun fitLines(lines: List<String>, maxW: Float, textPx: Float): List<String> {
        // Non-positive width or size returns the input untouched.
        if (maxW <= 0f || textPx <= 0f) return lines
        val paint = Paint()
        paint.textSize = textPx
        val out = ArrayList<String>()
        for (line in lines) {
            // Only lines that both overflow and contain a full-width space are split; other long
            // lines are kept whole.
            if (line.contains('　') && paint.measureText(line) > maxW) {
                val i = line.indexOf('　')
                // A space at index 0 is not split, so such a line falls through and is kept as is.
                if (i > 0) {
                    val head = line.substring(0, i)
                    val tail = line.substring(i + 1)
                    // The head never contains the space, so recursing on it returns it unchanged;
                    // the tail is split further.
                    if (paint.measureText(head) > maxW && tail.contains('　')) {
                        out.addAll(fitLines(listOf(head), maxW, textPx))
                        out.addAll(fitLines(listOf(tail), maxW, textPx))
                        continue
                    }
                    out.add(head); out.add(tail)
                    continue
                }
            }
            out.add(line)
        }
        return out
    }

}
