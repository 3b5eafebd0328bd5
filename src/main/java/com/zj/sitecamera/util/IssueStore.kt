/*
 * Keeps issue records on the device as one JSON array in an index file under the app's files
 * directory, with their photos saved as JPEG files in a separate folder. Callers load the whole
 * list, change it in memory, then write it back in full with save. addImage stores a downscaled
 * photo and returns its generated name, which the caller puts in an item's images. thumb decodes
 * such a file at reduced size. Read failures give an empty list or null instead of throwing.
 */
package com.zj.sitecamera.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * 问题单本地存储：元数据索引 JSON 文件 + 问题图片文件夹。
 * 图片文件名自动编号 img_*。
 */
object IssueStore {

    private const val FILE = "issues.json"

    /**
     * Each field maps to a snake_case key in load and save, so a new field must be added in both
     * places.
     */
    data class Item(
        var localId: String = "",   // 本地唯一 id
        var serverId: String = "",  // 同步后服务器返回的 id（未同步为空）
        var title: String = "",
        var content: String = "",
        var images: MutableList<String> = mutableListOf(), // 本地图文件名 img_*
        var remoteImages: MutableList<String> = mutableListOf(), // 远程图 url
        var pinned: Boolean = false,
        var fixed: Boolean = false, // 问题单状态：false=待整改 true=已整改
        var createdAt: Long = 0L,
        var updatedAt: Long = 0L
    ) {
        fun synced() = serverId.isNotBlank()
    }

    private fun idxFile(ctx: Context) = File(ctx.filesDir, FILE)

    /**
     * Creates the folder on every call, so writers never need to check that it exists.
     */
    fun imgDir(ctx: Context) = File(ctx.filesDir, "issues_img").also { it.mkdirs() }

    fun imgFile(ctx: Context, name: String) = File(imgDir(ctx), name)

    fun load(ctx: Context): MutableList<Item> {
        val f = idxFile(ctx)
        // A missing index gives an empty list, and so does a malformed one; the next save then
        // replaces the file.
        if (!f.exists()) return mutableListOf()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Arguments are positional in constructor order; missing keys give an empty
                // string, false or 0.
                Item(
                    o.optString("local_id"),
                    o.optString("server_id"),
                    o.optString("title"),
                    o.optString("content"),
                    strList(o, "images").toMutableList(),
                    strList(o, "remote_images").toMutableList(),
                    o.optBoolean("pinned"),
                    o.optBoolean("fixed"),
                    o.optLong("created_at"),
                    o.optLong("updated_at")
                )
            }.toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /** 写索引；写不进去时返回 false */
    fun save(ctx: Context, list: List<Item>): Boolean {
        return try {
            val arr = JSONArray()
            for (it in list) {
                arr.put(
                    JSONObject().apply {
                        put("local_id", it.localId)
                        put("server_id", it.serverId)
                        put("title", it.title)
                        put("content", it.content)
                        put("images", JSONArray(it.images))
                        put("remote_images", JSONArray(it.remoteImages))
                        put("pinned", it.pinned)
                        put("fixed", it.fixed)
                        put("created_at", it.createdAt)
                        put("updated_at", it.updatedAt)
                    }
                )
            }
            // Rewrites the whole file on each save.
            idxFile(ctx).writeText(arr.toString())
            true
        } catch (_: Exception) { false }
    }

    /**
     * Pinned items come first, newest update first within each group; for example, a pinned item
     * updated at 100 comes before an unpinned one updated at 200.
     */
    fun sorted(list: List<Item>): List<Item> =
        list.sortedWith(compareByDescending<Item> { it.pinned }.thenByDescending { it.updatedAt })

    /** 保存图片到问题图片目录（长边超过 1280 时缩小），返回自动编号的文件名 */
    fun addImage(ctx: Context, bmp: Bitmap): String {
        // The millisecond time plus a random 0..9999 suffix makes clashes within the same
        // millisecond unlikely.
        val name = "img_${System.currentTimeMillis()}_${(0..9999).random()}.jpg"
        val max = bmp.width.coerceAtLeast(bmp.height)
        val scaled = if (max > 1280) {
            // For example, 4000x3000 gives s = 0.32 and 1280x960; coerceAtLeast(1) keeps a very
            // thin image from reaching zero size.
            val s = 1280f / max
            Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true)
        } else bmp
        FileOutputStream(imgFile(ctx, name)).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (scaled !== bmp) scaled.recycle()
        return name
    }

    /** 读问题图片目录中文件的小缩略图 */
    fun thumb(ctx: Context, name: String, maxPx: Int = 180): Bitmap? = try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imgFile(ctx, name).absolutePath, opts)
        var s = 1
        // Doubles the power-of-two sample size while the halved long side still reaches maxPx;
        // 4000 px with maxPx 180 stops at s = 16, about 250 px.
        while (max(opts.outWidth, opts.outHeight) / (s * 2) >= maxPx) s *= 2
        BitmapFactory.decodeFile(imgFile(ctx, name).absolutePath, BitmapFactory.Options().apply { inSampleSize = s })
    } catch (e: Exception) { null }

    /** 删除问题单时同时清掉它关联的本地图片文件 */
    fun remove(ctx: Context, list: MutableList<Item>, item: Item) {
        // Deletes the images listed on the stored entry with the same localId, not on the passed
        // item.
        list.firstOrNull { x -> x.localId == item.localId }?.images?.forEach { n -> runCatching { imgFile(ctx, n).delete() } }
        list.removeAll { x -> x.localId == item.localId }
        // The result of save is ignored here.
        save(ctx, list)
    }

    private fun strList(o: JSONObject, key: String): List<String> {
        val a = o.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
    }
}
