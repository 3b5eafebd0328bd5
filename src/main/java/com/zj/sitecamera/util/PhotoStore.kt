/*
 * Saves JPEG photos to the shared gallery under Pictures/<folderRoot>/<site name>/ and opens them
 * again by the path that save returned. On success save returns a path relative to Pictures. If
 * the gallery write throws, it removes the partial gallery entry and writes to the app's external
 * files directory instead, returning that file's absolute path. openByRelPath tries three lookups
 * in order: a gallery match by name and folder, a gallery match by name alone, then a file under
 * the app directory.
 */
package com.zj.sitecamera.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import com.zj.sitecamera.data.Prefs
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/** 照片写入系统相册：Pictures/<folderRoot>/<现场名称>/ */
object PhotoStore {

    /**
     * 保存照片。目录为 <folderRoot>/<现场名称>/。返回相对路径 "<folderRoot>/<现场名>/<文件名>" 或绝对路径；失败返回 null。
     * [mark] 文件名附加标记，为空时文件名不带标记。
     */
    fun save(context: Context, bitmap: Bitmap, placeName: String, mark: String = ""): String? {
        // A blank place name is filed under "未分类", and sanitize removes characters that would
        // break the folder path.
        val siteDir = sanitize(placeName.ifBlank { "未分类" })
        val rel = "${Prefs.folderRoot}/$siteDir"
        // Names have one-second resolution, so two saves with the same mark in one second ask for the
        // same display name.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(TimeUtil.now())
        // A blank mark gives IMG_<timestamp>.jpg; mark "A" gives IMG_<timestamp>_A.jpg.
        val name = "IMG_$ts${if (mark.isBlank()) "" else "_$mark"}.jpg"
        // The inserted gallery entry, deleted again when the write fails and the fallback takes over.
        var inserted: android.net.Uri? = null
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$rel")
                // IS_PENDING 1 keeps the entry hidden until the bytes are written; it is cleared
                // again below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // A null insert returns null straight from save and skips the app-directory fallback,
            // which only runs on an exception.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null
            inserted = uri
            resolver.openOutputStream(uri)?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.jpegQuality, it)
            }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            // The media store renames a name already taken in the folder (e.g. "… (1).jpg"), so the
            // name it kept is returned.
            val kept = resolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            "$rel/${kept ?: name}"
        } catch (e: Exception) {
            // The delete runs inside runCatching, so a failure to remove the partial entry does
            // not stop the fallback.
            inserted?.let { runCatching { context.contentResolver.delete(it, null, null) } }
            // 兜底：写入应用自有目录
            try {
                val dir = File(context.getExternalFilesDir(null), rel).apply {
                    if (!exists()) mkdirs()
                }
                val f = File(dir, name)
                f.outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.jpegQuality, it)
                }
                // This path is absolute, unlike the relative path returned on success, so callers
                // receive two forms.
                f.absolutePath
            } catch (e2: Exception) {
                null
            }
        }
    }

    /**
     * 打开照片原图流：
     * 优先按相对路径在 MediaStore 中查找，系统相册无索引时回退到应用自有目录。
     */
    fun openByRelPath(context: Context, relPath: String): InputStream? {
        // Example: "Root/Site/IMG_1.jpg" splits into dir "Root/Site" and name "IMG_1.jpg".
        val dir = relPath.substringBeforeLast('/')
        val name = relPath.substringAfterLast('/')
        val resolver = context.contentResolver

        // Open failures become null, so each lookup falls through to the next. The folder query
        // matches RELATIVE_PATH against "%Root/Site/%", which also accepts deeper folders. Both
        // queries take the newest DATE_ADDED row.
        fun stream(uri: android.net.Uri?): InputStream? =
            uri?.let { runCatching { resolver.openInputStream(it) }.getOrNull() }

        // 1) 系统相册中同目录同名
        resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DISPLAY_NAME}=? AND ${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?",
            arrayOf(name, "%${dir.trimEnd('/')}/%"),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { c ->
            if (c.moveToFirst()) stream(
                ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)
                )
            )?.let { return it }
        }
        // 2) 系统相册中同名
        resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DISPLAY_NAME}=?",
            arrayOf(name),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { c ->
            if (c.moveToFirst()) stream(
                ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)
                )
            )?.let { return it }
        }
        // 3) 应用自有目录兜底
        return try {
            // The relative path is resolved under the app's external files directory, the same
            // place save's fallback writes to.
            val f = File(context.getExternalFilesDir(null), relPath)
            if (f.isFile) FileInputStream(f) else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Replaces \ / : * ? " < > | with underscores and trims the result; "A/B:1" becomes "A_B_1",
     * and a blank result becomes "未分类".
     */
    fun sanitize(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "未分类" }
}
