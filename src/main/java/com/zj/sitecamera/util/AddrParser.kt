/*
 * Splits a Chinese address string into administrative, road, house-number and land fields without
 * any network lookup, and joins chosen fields back into display text. parse walks LEVEL_PATTERNS
 * from coarse to fine and takes, for each level, the first keyword match that no earlier field has
 * claimed. It extends that match backwards through backName and then marks its characters in a
 * shared occupancy array, so finer levels cannot reuse them. The house number and then the land
 * field are taken last. compose concatenates the resulting map in a caller-given order.
 */
package com.zj.sitecamera.util

/**
 * 地址智能解析（无网络）
 *
 * 用启发式词表，把完整地址拆成
 * 省/市/区(县)/街道/乡镇/村/道路/门牌/地块等字段，
 * 再由 [compose] 按给定层级顺序重组为展示串。
 */
object AddrParser {

    /** 语义层级（按切分优先级从粗到细）；每项为 关键字正则 to 向前回收的最大字数 */
    private val LEVEL_PATTERNS: List<Pair<String, List<Pair<String, Int>>>> = listOf(
        "prov" to listOf("自治区" to 6, "特别行政区" to 6, "省" to 6),
        "city" to listOf("市" to 6),
        // 县 / 区 / 旗 / 盟
        "dist" to listOf("县" to 6, "区" to 6, "旗" to 6, "盟" to 6),
        // 街道办事处 / 街道办 / 街道
        "street" to listOf("街道办事处" to 8, "街道办" to 8, "街道" to 8),
        "town" to listOf("民族乡" to 5, "镇" to 5, "乡" to 5),
        "village" to listOf("村民委员会" to 4, "社区" to 4, "居委会" to 4, "村" to 4),
        // 道路：国道/省道先于 A103 式，再含市政简写（大道/胡同/单字尾）
        // back=0 表示道路名即本身，不向前回收
        "road" to listOf(
            "国道\\d+" to 0, "省道\\d+" to 0, "[A-Z]\\d{1,4}(?![0-9])" to 0,
            "大道" to 8, "胡同" to 8, "路" to 8, "街" to 8, "巷" to 8, "道" to 8
        ),
    )

    /** 方向字：其后紧跟数字时不再向前回收（如“东168号”） */
    private const val DIRECT_CHARS = "东南西北中"

    /** 距离片段（米 / 公里 / 千米） */
    private val DIST_RE = Regex("""\d+(?:\.\d+)?\s*(?:米|公里|千米)""")

    /** 回收地名时的停用字（防串入行政后缀等粘连语义） */
    private const val STOP_CHARS = "省市区县镇乡村社街巷道路号盟旗委办处屯墅苑里弄条"

    /**
     * 解析完整地址为语义层级字段。
     * [featureName] 为 POI 实体名称，文本无括号地块时可作地块兜底。
     */
    fun parse(fullAddress: String, featureName: String = ""): Map<String, String> {
        // Insertion order records the order in which fields were found, coarse level first.
        val r = LinkedHashMap<String, String>()
        val addr = fullAddress.trim().removePrefix("中国").trim()
        // Blank input, or input that is only "中国", yields an empty map.
        if (addr.isEmpty()) return r
        // Each claimed index is set here, and any later match touching a claimed index is skipped,
        // so a character belongs to at most one level field.
        val occ = BooleanArray(addr.length)

        // —— 第一遍：逐层抓取地名，并向前回收紧邻的地名字符 ——
        for ((level, patterns) in LEVEL_PATTERNS) {
            var hit: Pair<Int, Int>? = null
            var hitValue = ""
            // Patterns are tried in list order, and the first acceptable match wins for the whole
            // level, so "自治区" beats "省" and "国道\d+" beats the bare "道".
            outer@ for ((re, back) in patterns) {
                for (m in Regex(re).findAll(addr)) {
                    var s = m.range.first; val e = m.range.last + 1
                    if ((s until e).any { occ[it] }) continue
                    val name = if (back == 0) addr.substring(s, e) else {
                        // A keyword with no collectable name before it, such as a "市" at the very
                        // start, is rejected, and the next match is tried.
                        val pre = backName(addr, s, back, occ); if (pre.isEmpty()) continue
                        // Example: in "杭州市西湖区" the city keyword "市" sits at index 2, backName
                        // returns "杭州", and the range becomes 0..3 with value "杭州市". The district
                        // "区" later collects only "西湖" because index 2 is already claimed.
                        s -= pre.length
                        addr.substring(s, e)
                    }
                    hit = s to e; hitValue = name; break@outer
                }
            }
            // Levels without a hit are simply absent from the map.
            val (s, e) = hit ?: continue
            r[level] = hitValue
            for (k in s until e) occ[k] = true
        }

        // 门牌（最后抓，不参与向前回收）
        Regex("""\d+(?:-\d+)?号""").find(addr)?.let { m ->
            val occOverlap = (m.range.first..m.range.last).any { occ[it] }
            if (!occOverlap) {
                r["num"] = m.value
                for (k in m.range) occ[k] = true
            }
        }

        // —— 地块（括号 > featureName > 未被其他字段占用的剩余字符）——
        Regex("""[（(]([^（）()]{2,30})[）)]""").find(addr)?.let { m ->
            r["land"] = m.groupValues[1]
        } ?: run {
            val fn = featureName.trim()
            when {
                fn.isNotEmpty() -> r["land"] = fn
                else -> {
                    val sb = StringBuilder()
                    for (i in addr.indices) if (!occ[i]) sb.append(addr[i])
                    // The leftover is every unclaimed character in original order, with outer
                    // spaces and dashes stripped.
                    val rest = sb.toString().trim().trim('-', ' ')
                    if (rest.isNotEmpty()) r["land"] = rest
                }
            }
        }

        return r
    }

    /**
     * 回溯紧邻字段前的地名字符。须满足长度上限，且遇已被其他字段占用的字、停用字、非地名字符或后接数字的方向字即停止。
     */
    private fun backName(text: String, end: Int, maxBack: Int, occ: BooleanArray): String {
        var s = end; var n = 0
        // Example: before "路" in "东168路" it collects "168" and stops at "东", because a digit
        // follows that direction character.
        while (s > 0 && n < maxBack) {
            val c = text[s - 1]
            // Collection stops at claimed characters, non-name characters, stop chars, or a
            // direction char whose run of direction chars leads to a digit.
            if (occ[s - 1] || !isNameChar(c) ||
                STOP_CHARS.indexOf(c) >= 0 ||
                (DIRECT_CHARS.indexOf(c) >= 0 && followedByNumber(text, s))
            ) break
            s--; n++
        }
        // An empty result means nothing could be collected, which parse treats as a rejected
        // match.
        return text.substring(s, end)
    }

    /** 从 pos 起跳过连续方向字后，是否紧跟数字 */
    private fun followedByNumber(text: String, pos: Int): Boolean {
        // pos is the index just after the direction character being tested, so the check looks at
        // what was already collected.
        var p = pos
        // 跳过连续方向字
        while (p < text.length && DIRECT_CHARS.indexOf(text[p]) >= 0) p++
        return p < text.length && text[p].isDigit()
    }

    /**
     * 按 levels 顺序把字段重组为展示串。已被包含的值跳过；
     * 与已有内容首尾重叠时，重叠部分只保留一次。
     */
    fun compose(parsed: Map<String, String>, levels: List<String>): String {
        var out = ""
        for (k in levels) {
            val v = parsed[k]?.trim() ?: continue
            if (v.isBlank()) continue
            // A value already present anywhere in the output is dropped entirely.
            if (out.contains(v)) continue
            if (out.isBlank()) { out = v; continue }
            // 找到 out 末尾与 v 开头的最大重叠，只追加非重叠尾部
            var placed = false
            // Longest overlap first. Example: with "杭州市西湖区" and "西湖区文三路", the 3-character overlap
            // matches, so only "文三路" is appended.
            for (overlap in minOf(out.length, v.length) downTo 1) {
                if (out.endsWith(v.substring(0, overlap))) {
                    out += v.substring(overlap); placed = true; break
                }
            }
            if (!placed) out += v
        }
        return out.removePrefix("中国").trim()
    }

    /**
     * Accepts the basic CJK ideograph block plus ASCII letters and digits. Spaces and punctuation
     * end backward collection.
     */
    private fun isNameChar(c: Char) =
        (c in '\u4E00'..'\u9FFF') || c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9'
}
