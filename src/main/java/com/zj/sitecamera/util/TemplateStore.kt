/*
 * Keeps watermark templates in the app's private SharedPreferences: one JSON array under "customs"
 * and the chosen id under "selected". Every read goes through rawAll, which parses the array;
 * every write goes through saveRaw, which rewrites the whole array. An "m_" id prefix marks a
 * personal template; any other id counts as team. Stored team entries replace the built-in with
 * the same id in teamTemplates and all. applyServer merges a server list with local personal
 * templates and may switch the selection. sanitize and removeCustom keep the selection valid.
 */
package com.zj.sitecamera.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 固定样式模板（团队下发 + 个人自建）。
 */
object TemplateStore {

    /** 团队水印可用项（key → 中文名） */
    val FIELD_LABELS = linkedMapOf(
        "latlng" to "经纬度",
        "address" to "地址（格式由管理员统一设置）",
        "alt" to "海拔",
        "weather" to "天气",
        "place" to "位置名称/编码",
        "mark" to "现场水印（重点标记）",
        "remark" to "备注",
        "signature" to "签名",
    )
    /**
     * Holds the same keys as FIELD_LABELS, in the same order.
     */
    val FIELD_ORDER = listOf("latlng", "address", "alt", "weather", "place", "mark", "remark", "signature")
    val FONT_COLORS = listOf("#FFFFFF", "#1A1A1A", "#FFE082", "#64FFDA", "#FF80AB", "#82B1FF")
    val BG_COLORS = listOf("#000000", "#16324F", "#1E6FD9", "#1E7F4F", "#3C4048", "#6B2FB3")

    /**
     * BUILTINS[0] ("t_classic") is the fallback selection in selectedId, selected, sanitize,
     * removeCustom and applyServer.
     */
    val BUILTINS: List<WmTemplate> = listOf(
        WmTemplate(
            "t_classic", "经典水印", "team", "classic",
            listOf("latlng", "address", "alt", "weather", "place"),
            "#FFFFFF", "#000000", 65, 100,
        ),
        WmTemplate(
            "t_clock1", "大时钟·蓝", "team", "clock1",
            listOf("latlng", "address", "weather", "alt", "place"),
            "#2E9BFF", "#000000", 55, 100,
        ),
        WmTemplate(
            "t_clock2", "大时钟·白", "team", "clock2",
            listOf("latlng", "address", "weather"),
            "#FFFFFF", "#808080", 45, 100,
        ),
        WmTemplate(
            "t_record", "工程记录", "team", "record",
            listOf("weather", "address", "latlng", "place"),
            "#1A1A1A", "#4A7FDB", 100, 100,
        ),
    )

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences("wm_templates", Context.MODE_PRIVATE)

    private fun parse(o: JSONObject): WmTemplate {
        val fields = mutableListOf<String>()
        val arr = o.optJSONArray("fields")
        // A missing "fields" array gives a template with an empty field list.
        if (arr != null) for (i in 0 until arr.length()) fields.add(arr.optString(i))
        // id 非 m_ 开头的模板归团队
        val legacyColor = o.optString("color", "#16324F")
        // kind is never stored; it is derived from the id here, so any id not starting with m_
        // loads as team.
        return WmTemplate(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = if (o.optString("id").startsWith("m_")) "mine" else "team",
            style = o.optString("style", "card").ifBlank { "card" },
            fields = fields,
            fontColor = o.optString("fontColor", "#FFFFFF").ifBlank { "#FFFFFF" },
            bgColor = o.optString("bgColor", legacyColor).ifBlank { legacyColor },
            bgAlpha = if (o.has("bgAlpha")) o.optInt("bgAlpha", 85) else 85,
            textScale = if (o.has("textScale")) o.optInt("textScale", 100) else 100,
            timeFmt = o.optString("timeFmt", "ymdhmsw").ifBlank { "ymdhmsw" },
            header = o.optString("header", ""),
            placeStyle = o.optString("placeStyle", "both").ifBlank { "both" },
        )
    }

    /** 原始存储的模板（自建 + 覆盖内置的团队模板） */
    private fun rawAll(context: Context): List<WmTemplate> {
        val arr = try {
            // A missing or malformed "customs" value gives an empty list rather than an exception.
            JSONArray(sp(context).getString("customs", "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
        val list = mutableListOf<WmTemplate>()
        for (i in 0 until arr.length()) {
            try {
                // Each entry is parsed on its own, so one bad object drops only that entry.
                list.add(parse(arr.getJSONObject(i)))
            } catch (e: Exception) {
                // 跳过损坏条目
            }
        }
        return list
    }

    private fun saveRaw(context: Context, list: List<WmTemplate>) {
        val arr = JSONArray()
        // Every property except kind is written, because parse derives kind from the id on load.
        list.forEach { t ->
            arr.put(
                JSONObject()
                    .put("id", t.id).put("name", t.name).put("style", t.style)
                    .put("fontColor", t.fontColor).put("bgColor", t.bgColor)
                    .put("bgAlpha", t.bgAlpha).put("textScale", t.textScale)
                    .put("timeFmt", t.timeFmt).put("header", t.header)
                    .put("placeStyle", t.placeStyle)
                    .put("fields", JSONArray().apply { t.fields.forEach { put(it) } }),
            )
        }
        // apply() writes asynchronously, but the next read of this SharedPreferences already sees
        // the new array.
        sp(context).edit().putString("customs", arr.toString()).apply()
    }

    /** 自检：清掉既非自建也非内置 id 的模板 + 修复失效选择 */
    fun sanitize(context: Context) {
        val raw = rawAll(context)
        // For example, stored ids m_1, t_classic and x_9 keep m_1 and t_classic, and drop x_9.
        val cleaned = raw.filter { it.id.startsWith("m_") || BUILTINS.any { b -> b.id == it.id } }
        // The store is rewritten only when something was dropped.
        if (cleaned.size != raw.size) saveRaw(context, cleaned)
        val ids = (cleaned.map { it.id } + BUILTINS.map { it.id })
        if (selectedId(context) !in ids) select(context, BUILTINS[0].id)
    }

    /** 团队模板：内置默认被服务器版同 id 覆盖 */
    fun teamTemplates(context: Context): List<WmTemplate> {
        val remote = rawAll(context).associateBy { it.id }
        // Always returns one entry per built-in, in BUILTINS order; stored team ids with no
        // matching built-in do not appear here.
        return BUILTINS.map { remote[it.id] ?: it }
    }

    fun mineTemplates(context: Context): List<WmTemplate> =
        rawAll(context).filter { it.id.startsWith("m_") }

    /** 已存储模板 + 未被覆盖的内置 */
    fun all(context: Context): List<WmTemplate> {
        val custom = rawAll(context)
        // Stored entries come first, then the built-ins that no stored entry overrides.
        return custom + BUILTINS.filter { b -> custom.none { it.id == b.id } }
    }

    fun find(context: Context, id: String): WmTemplate? = all(context).firstOrNull { it.id == id }

    fun addCustom(context: Context, t: WmTemplate) {
        if (!t.id.startsWith("m_")) return // 拒绝把团队模板写进“我的模板”
        val cur = rawAll(context).toMutableList()
        // Removing before adding turns this into an upsert; an edited template moves to the end of
        // the list.
        cur.removeAll { it.id == t.id }
        cur.add(t)
        saveRaw(context, cur)
    }

    fun removeCustom(context: Context, id: String) {
        saveRaw(context, rawAll(context).filterNot { it.id == id })
        // Removing the selected template resets the selection to the first built-in and calls its
        // applyToPrefs.
        if (selectedId(context) == id) {
            select(context, BUILTINS[0].id)
            BUILTINS[0].applyToPrefs()
        }
    }

    /** 保存一条模板：自建模板直接存，团队模板以 team 身份存（覆盖内置） */
    fun save(context: Context, t: WmTemplate) {
        if (t.id.startsWith("m_")) addCustom(context, t)
        else {
            val cur = rawAll(context).toMutableList()
            cur.removeAll { it.id == t.id }
            // Team ids skip addCustom's m_ check and are stored with kind "team".
            cur.add(t.copy(kind = "team"))
            saveRaw(context, cur)
        }
    }

    fun selectedId(context: Context): String =
        sp(context).getString("selected", BUILTINS[0].id) ?: BUILTINS[0].id

    fun select(context: Context, id: String) {
        sp(context).edit().putString("selected", id).apply()
    }

    /**
     * An id that is no longer stored or built in falls back to the first built-in.
     */
    fun selected(context: Context): WmTemplate = find(context, selectedId(context)) ?: BUILTINS[0]

    /**
     * 应用服务端下发的团队模板 + 默认选择，返回列表 / 选择是否变化。
     * 规则：只替换团队模板（保留自建）；强制模式必应用默认选择；非强制时
     * 当前选中自建模板则保留，否则切到默认选择。选择变化本身也算“变化”。
     */
    fun applyServer(
        context: Context,
        templates: List<WmTemplate>,
        selectedId: String,
        force: Boolean = false,
    ): Boolean {
        // An empty server list leaves storage and the selection unchanged.
        if (templates.isEmpty()) return false
        val before = selectedId(context)
        val customPart = rawAll(context).filter { it.id.startsWith("m_") }
        // The selectedId parameter shadows the function; the call with context still reaches the
        // function. Lists are compared against the built-in-merged team list, so an identical
        // server list with the same selection yields false.
        val listChanged = teamTemplates(context) != templates || before != selectedId
        // Stored team entries missing from the server list are dropped; personal ones are kept.
        saveRaw(context, customPart + templates)
        // A blank server selection falls back to "t_classic".
        val want = selectedId.ifBlank { BUILTINS[0].id }
        if (force) {
            if (before != want) select(context, want)
            find(context, want)?.applyToPrefs()
            // Forced mode always reports a change.
            return true
        }
        // For example, before "m_3" with want "t_clock1" keeps m_3; before "t_classic" with want
        // "t_record" switches.
        val switchToDefault = !before.startsWith("m_") && before != want
        if (switchToDefault) {
            select(context, want)
            find(context, want)?.applyToPrefs()
        }
        return listChanged
    }
}
