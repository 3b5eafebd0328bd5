/*
 * Serializes every watermark template, along with the selected id and the address levels, into one
 * JSON body. It posts that body and reads the revision number from the reply.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.WmTemplate

import org.json.JSONArray
import org.json.JSONObject

internal fun pushWmTemplatesRequest(templates: List<WmTemplate>, selected: String, addrLevels: String): Result<Long> = runCatching {
    val arr = JSONArray()
    for (t in templates) {
        // Each template's fields are copied one by one into a JSONArray, so they are sent as a
        // JSON list.
        val f = JSONArray(); for (x in t.fields) f.put(x)
        arr.put(JSONObject().put("id", t.id).put("name", t.name).put("style", t.style)
            .put("fields", f).put("fontColor", t.fontColor).put("bgColor", t.bgColor)
            .put("bgAlpha", t.bgAlpha).put("textScale", t.textScale).put("timeFmt", t.timeFmt)
            .put("header", t.header).put("placeStyle", t.placeStyle))
    }
    val j = JSONObject().put("templates", arr).put("selected", selected).put("addrLevels", addrLevels)
    val r = JSONObject(ApiClient.post("/api/wm/templates", j, Prefs.token))
    // A reply with no rev yields 0 instead of an error. A reply that is not JSON throws in the
    // JSONObject constructor and becomes a Result failure.
    r.optLong("rev", 0)
}
