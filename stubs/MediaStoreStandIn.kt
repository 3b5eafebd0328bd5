// Stand-in for the phone's media store (MediaStore, authority "media"), which Robolectric lacks: a small
// ContentProvider with the images' rows (id, display name, MIME type, relative path, pending flag, date
// added; a name already taken in the folder is numbered, as the media store does) in an in-memory
// SQLite table and each image's bytes in a file under the app's cache folder. It serves what the app
// calls on it (PhotoStore's save and open, the gallery's list, rename and delete): insert, query /
// update / delete with the selection and sort given, and opening an image's bytes to read or write.
// install() registers it (Harness.start() calls it).
package com.zj.sitecamera.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {

    companion object {
        fun install() { Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY) }
    }

    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
            "relative_path TEXT, is_pending INTEGER DEFAULT 0, date_added INTEGER)")
    }

    private fun file(id: Long) = File(context!!.cacheDir, "media/$id").apply { parentFile?.mkdirs() }

    /** content://media/external/images/media/<id> names one row; the collection URI all of them. */
    private fun <T> rows(uri: Uri, selection: String?, args: Array<out String>?, block: (String?, Array<String>?) -> T): T {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return block(selection, args?.map { it }?.toTypedArray())
        return block("_id = ?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(id.toString()) + (args ?: emptyArray()))
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "image/jpeg"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply {
            // as the media store keeps it: a relative path ends with '/'
            getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let { put(MediaStore.MediaColumns.RELATIVE_PATH, it.trimEnd('/') + "/") }
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            // as the media store does: a name taken in the folder gets " (1)", " (2)" … before its extension
            val name = getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return@apply
            val dir = getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: return@apply
            var n = 0; var free = name
            while (db.query("images", arrayOf("_id"), "_display_name = ? AND relative_path = ?", arrayOf(free, dir), null, null, null).use { it.count > 0 })
                free = "${name.substringBeforeLast('.')} (${++n}).${name.substringAfterLast('.')}"
            put(MediaStore.MediaColumns.DISPLAY_NAME, free)
        }
        return ContentUris.withAppendedId(uri, db.insert("images", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        rows(uri, selection, selectionArgs) { w, a -> db.query("images", projection, w, a, null, null, sortOrder) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        rows(uri, selection, selectionArgs) { w, a -> db.update("images", values, w, a) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = rows(uri, selection, selectionArgs) { w, a ->
        db.query("images", arrayOf("_id"), w, a, null, null, null).use { c -> while (c.moveToNext()) file(c.getLong(0)).delete() }
        db.delete("images", w, a)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull() ?: throw java.io.FileNotFoundException("not an image: $uri")
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }
}
