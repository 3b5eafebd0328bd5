/*
 * Describes one watermark template and copies it in a single call into the global Prefs switches
 * and style values. Each optional field is on exactly when its key appears in fields.
 */
package com.zj.sitecamera.util

import com.zj.sitecamera.data.Prefs

/**
 * 水印模板：字段集合与样式刻度，applyToPrefs 写入 Prefs。
 */
data class WmTemplate(
    val id: String,
    val name: String,
    val kind: String,
    val style: String,
    val fields: List<String>,    // 可选 key 子集
    val fontColor: String,
    val bgColor: String,
    val bgAlpha: Int,
    val textScale: Int,
    val timeFmt: String = "ymdhmsw",
    val header: String = "",
    val placeStyle: String = "both" // 地名显示：both/code/name
) {
    /** 把模板的字段 + 样式刻度写入 Prefs（时间恒开）。 */
    fun applyToPrefs() {
        // Keys that are absent switch their option off, so applying a template replaces the
        // previous field choices instead of adding to them.
        Prefs.wmWeather = "weather" in fields
        Prefs.wmAlt = "alt" in fields
        Prefs.wmLatLng = "latlng" in fields
        Prefs.wmAddress = "address" in fields
        Prefs.wmPlace = "place" in fields
        Prefs.wmSignature = "signature" in fields
        Prefs.wmRemark = "remark" in fields
        // Time is shown whatever fields holds; only its format comes from the template.
        Prefs.wmTime = true
        Prefs.wmTimeFmt = timeFmt
        Prefs.wmMark = "mark" in fields
        // 不在 both/code/name 中的取值归一为 both
        Prefs.placeStyle = if (placeStyle in listOf("both", "code", "name")) placeStyle else "both"
        // Style, colors, alpha and scale are copied as given, with no range checks.
        Prefs.wmStyle = style
        Prefs.wmFontColor = fontColor
        Prefs.wmBgColor = bgColor
        Prefs.wmBgAlpha = bgAlpha
        Prefs.textScale = textScale
    }
}
