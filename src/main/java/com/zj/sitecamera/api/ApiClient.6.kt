package com.zj.sitecamera.api

import android.graphics.Bitmap
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.WmTemplate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each suspend wrapper runs its blocking request on Dispatchers.IO, so callers may invoke them
 * from the main thread.
 */
object ApiClient {

    // URL 映射命中时才发请求
    private fun fetchDirect(
        photoUrlCache: ConcurrentHashMap<String, String>?,
        rel: String, maxSize: Int, connect: Int, read: Int
    ): Bitmap? {
        // With no cache or no mapping for rel, this returns null and no network request is made.
        val cache = photoUrlCache ?: return null
        val url = cache[rel] ?: return null
        val raw = httpBytes(url, connect, read)
        val bmp = raw?.let { decodeSampled(it, maxSize) }
        // A failed download or decode drops this mapping, so later calls for the same rel return
        // null without a request until the entry is added again.
        if (bmp == null) cache.remove(rel)   // 失败时清掉这条缓存
        return bmp
    }

    // ========== 协程版 ==========
    // 在 IO 线程上执行请求

    suspend fun fetchPhotoThumb(rel: String, maxSize: Int = 400): Bitmap? =
        withContext(Dispatchers.IO) { fetchPhotoThumbRequest(rel, maxSize) }

    /**
     * Unlike fetchPhotoThumb, maxSize has no default here and must be passed.
     */
    suspend fun fetchPhotoBitmap(rel: String, maxSize: Int): Bitmap? =
        withContext(Dispatchers.IO) { fetchPhotoBitmapRequest(rel, maxSize) }

    // 登出（清掉 token + 用户信息）
    fun clearLogin() {
        Prefs.token = ""
        Prefs.userPhone = ""
        Prefs.userName = ""
        Prefs.userRole = ""
    }

    // 拉水印 logo（团队公司 logo）
    suspend fun fetchWatermark(): Result<TeamLogo> =
        withContext(Dispatchers.IO) { fetchWatermarkRequest() }

    suspend fun fetchMinePhotos(): Result<List<MinePhoto>> =
        withContext(Dispatchers.IO) { fetchMinePhotosRequest() }

    suspend fun fetchPhotoStats(days: Int = 1): Result<List<SiteStatItem>> =
        withContext(Dispatchers.IO) { fetchPhotoStatsRequest(days) }

    suspend fun fetchPhotoNames(names: List<String>): Result<List<PhotoNameInfo>> =
        withContext(Dispatchers.IO) { fetchPhotoNamesRequest(names) }

    suspend fun fetchMe(): Result<Me> =
        withContext(Dispatchers.IO) { fetchMeRequest() }

    // ========== 团队水印模板同步 ==========

    suspend fun fetchWmTemplates(): Result<WmServerState> =
        withContext(Dispatchers.IO) { fetchWmTemplatesRequest() }

    // 推模板列表
    suspend fun pushWmTemplates(
        templates: List<WmTemplate>, selected: String, addrLevels: String
    ): Result<Long> = withContext(Dispatchers.IO) {
        pushWmTemplatesRequest(templates, selected, addrLevels)
    }

    suspend fun pushTeamLogo(
        logo: String, alpha: Int, size: Int, on: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {
        pushTeamLogoRequest(logo, alpha, size, on)
    }

    suspend fun pushLogoOn(on: Boolean): Result<String> = withContext(Dispatchers.IO) {
        pushLogoOnRequest(on)
    }

    private fun parseWmTemplate(o: JSONObject): WmTemplate {
        val fields = mutableListOf<String>()
        val arr = o.optJSONArray("fields")
        // Fields keep the server's array order; a missing "fields" array gives an empty list.
        if (arr != null) for (i in 0 until arr.length()) fields += arr.optString(i)
        // optString's default only covers a missing key, so ifBlank also replaces
        // present-but-blank values with the same default. Parsed templates are always given scope
        // "team".
        return WmTemplate(
            id = o.optString("id"),
            name = o.optString("name"),
            scope = "team",
            style = o.optString("style", "classic").ifBlank { "classic" },
            fields = fields,
            fontColor = o.optString("fontColor", "#FFFFFF").ifBlank { "#FFFFFF" },
            bgColor = o.optString("bgColor", "#16324F").ifBlank { "#16324F" },
            bgAlpha = o.optInt("bgAlpha", 80),
            textScale = o.optInt("textScale", 100),
            timeFmt = o.optString("timeFmt", "ymdhmsw").ifBlank { "ymdhmsw" },
            header = o.optString("header", ""),
            placeStyle = o.optString("placeStyle", "both").ifBlank { "both" }
        )
    }

}
