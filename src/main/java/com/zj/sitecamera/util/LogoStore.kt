/*
 * Maps site codes to logo references and serves each logo as a decoded bitmap together with its
 * opacity and size. The mapping is kept in memory and saved as JSON in shared preferences. Logo
 * files are stored under the app's files directory and kept in a small bitmap cache. When a logo
 * file is missing, resolve starts a background download and returns null, so a later call finds
 * the file. install must run before any other call, because every file and preference access goes
 * through ctx.
 */
package com.zj.sitecamera.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zj.sitecamera.api.ApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 按站点代码存储的 logo。
 *
 * - preference 值格式：ref:alpha:size（alpha 透明度，size 大小）；空串 = 未配置
 * - resolve(siteCode) 返回 Logo?，无配置/未下载返回 null
 * - hasLogo(siteCode) 判断是否已配置
 * - setSiteMap 更新映射；prefetch 下载所有所需 logo
 */
object LogoStore {
    private lateinit var ctx: Context
    private const val DIR = "logos"
    private const val PREF_KEY = "site_logos_json"

    private var siteMap: Map<String, String> = emptyMap()
    /**
     * Refs whose download is in flight, guarded by locking the set itself, so concurrent callers
     * start at most one download per ref.
     */
    internal val downloading = HashSet<String>()
    /**
     * SupervisorJob keeps one failed download from cancelling the other downloads in the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    data class Logo(val bmp: Bitmap, val alpha: Int, val size: Int)

    private val bmpCache = HashMap<String, Bitmap>()
    /**
     * When the cache holds 8 bitmaps it is emptied completely before the next insert, rather than
     * evicting a single entry.
     */
    private const val BMP_CACHE_MAX = 8

    fun install(context: Context) {
        ctx = context.applicationContext
        siteMap = readMap()
    }

    /** 按站点代码解析 logo：返回已下载的 Logo，未配置/未下载则 null */
    fun resolve(siteCode: String): Logo? {
        val value = siteMap[siteCode] ?: return null
        val parts = value.split(":")
        if (parts.size < 1 || parts[0].isBlank()) return null
        val ref = parts[0]
        // Example: "abc:150:x" gives alpha 100 (clamped from 150) and size 44 (default, since "x"
        // is not a number); "abc" alone gives 100 and 44.
        val alpha = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(10, 100) ?: 100
        val size = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(24, 120) ?: 44
        // A missing bitmap queues a download and returns null right away, so callers must handle
        // null and ask again later.
        val bmp = bmpFor(ref) ?: run {
            ensureAsync(ref)
            return null
        }
        return Logo(bmp, alpha, size)
    }

    /** 该 siteCode 是否已配置 logo */
    fun hasLogo(siteCode: String): Boolean = !(siteMap[siteCode] ?: "").isBlank()

    /** 更新映射并预下载所需 logo */
    fun setSiteMap(map: Map<String, String>) {
        // Blank values are dropped before comparing, so a map that differs only by blank entries
        // skips the write and the prefetch.
        val cleaned = map.filterValues { it.isNotBlank() }
        if (cleaned == siteMap) return
        siteMap = cleaned
        writeMap(cleaned)
        prefetch()
    }

    /** 预下载 siteMap 中所有引用且本地尚无的 logo */
    fun prefetch() {
        // Several sites can share one ref, so the refs are collected into a set before checking
        // the files.
        siteMap.values.map { it.substringBefore(":") }.toHashSet().forEach { ref ->
            if (ref.isNotBlank() && bmpFor(ref) == null) ensureAsync(ref)
        }
    }

    private fun ensureAsync(ref: String) {
        // add returns false when the ref is already downloading; this call then returns without
        // launching a second download.
        synchronized(downloading) { if (!downloading.add(ref)) return }
        scope.launch {
            // A null response writes nothing and errors are ignored. The finally block removes the
            // ref, so a later call can retry.
            try { ApiClient.downloadLogo(ref)?.let { fileFor(ref).writeBytes(it) } }
            catch (_: Exception) {}
            finally { synchronized(downloading) { downloading.remove(ref) } }
        }
    }

    private fun dir(): File = File(ctx.filesDir, DIR).apply { if (!exists()) mkdirs() }
    internal fun fileFor(ref: String) = File(dir(), "$ref.png")

    private fun bmpFor(ref: String): Bitmap? {
        synchronized(bmpCache) { bmpCache[ref]?.let { return it } }
        val f = fileFor(ref)
        // An empty file counts as missing, so a zero-byte write from a failed download triggers a
        // new download.
        if (!f.exists() || f.length() == 0L) return null
        val b = try { BitmapFactory.decodeFile(f.absolutePath) } catch (_: Exception) { null } ?: return null
        synchronized(bmpCache) {
            if (bmpCache.size >= BMP_CACHE_MAX) bmpCache.clear()
            bmpCache[ref] = b
        }
        return b
    }

    /**
     * A read error or malformed JSON yields an empty map. Blank values are filtered out, as in
     * setSiteMap.
     */
    private fun readMap(): Map<String, String> = try {
        val s = ctx.getSharedPreferences("site_camera_prefs", Context.MODE_PRIVATE)
            .getString(PREF_KEY, "") ?: ""
        if (s.isBlank()) emptyMap() else {
            val o = JSONObject(s)
            HashMap<String, String>().apply {
                val keys = o.keys()
                while (keys.hasNext()) { val k = keys.next(); put(k, o.optString(k, "")) }
            }.filterValues { it.isNotBlank() }
        }
    } catch (_: Exception) { emptyMap() }

    /**
     * A failed write is ignored; the in-memory map has already changed, so it can differ from what
     * is saved.
     */
    private fun writeMap(m: Map<String, String>) {
        try {
            ctx.getSharedPreferences("site_camera_prefs", Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY, JSONObject().apply { m.forEach { (k, v) -> put(k, v) } }.toString())
                .apply()
        } catch (_: Exception) {}
    }
}
