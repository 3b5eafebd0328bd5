/*
 * Builds a filtered photo-list query, fetches it, and maps each JSON entry to a CloudPhoto; it
 * also records each direct thumbnail and view link in ApiClient's shared maps, which
 * fetchPhotoThumbRequest later reads; failures become a failed Result.
 */
package com.zj.sitecamera.api

import java.net.URLEncoder
import org.json.JSONArray

internal suspend fun fetchPhotosWork(place: String, from: String, to: String, deleted: Boolean, marked: Boolean): Result<List<ApiClient.CloudPhoto>> = runCatching {
    // Each filter that is present adds "key=value&", so the query always ends with an ampersand;
    // from and to are appended without encoding.
    val p = StringBuilder("/api/photos?links=1&")
    if (place.isNotBlank()) p.append("place=").append(URLEncoder.encode(place, "UTF-8")).append("&")
    if (from.isNotBlank()) p.append("from=").append(from).append("&")
    if (to.isNotBlank()) p.append("to=").append(to).append("&")
    if (deleted) p.append("deleted=1&")
    if (marked) p.append("marked=1&")
    val s = ApiClient.get(p.toString())
    val arr = JSONArray(s)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val file = o.optString("file")
        val durl = o.optString("thumb_url")
        val vurl = o.optString("url")
        // 记下直链，供之后直连取图
        if (file.isNotBlank() && durl.isNotBlank()) {
            ApiClient.directThumb[file] = durl
            // A view link is stored only when the file also has a thumbnail link.
            if (vurl.isNotBlank()) ApiClient.directView[file] = vurl
        }
        // The taken time is cut to its first 19 characters and its "T" is replaced by a space,
        // leaving a plain "date time" text.
        ApiClient.CloudPhoto(
            o.optString("id"), o.optString("place"), o.optString("code"),
            o.optString("by_name"), o.optString("taken").take(19).replace("T", " "),
            file, o.optBoolean("marked"), o.optBoolean("deleted"), o.optLong("size"),
            o.optString("by"), o.optString("dir_id"), durl, vurl
        )
    }
}
