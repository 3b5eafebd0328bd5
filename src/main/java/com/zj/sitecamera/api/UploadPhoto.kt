/*
 * Uploads a photo with its metadata, first through ApiClient.tryUploadToOss and, unless that
 * returns true, through a multipart POST to /api/photo/upload built inside ApiClient.withFailover.
 * Failures are reported through ApiClient.reportAlert, and a failed fallback is rethrown after its
 * alert.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/** 写一个 multipart 文本字段 */
private fun writeField(os: OutputStream, boundary: String, nl: String, name: String, value: String) {
    os.write("--$boundary$nl".toByteArray())
    os.write("Content-Disposition: form-data; name=\"$name\"$nl$nl".toByteArray())
    os.write(value.toByteArray())
    os.write(nl.toByteArray())
}

/** 上传照片：先尝试 OSS 直传；失败 → 回落 multipart /api/photo/upload。
 *  takenMs = 拍摄时刻毫秒，≤0 时不发送。
 *  回落上传也失败先上报告警，仍抛异常交调用方处理 */
internal suspend fun uploadPhotoIo(
    bytes: ByteArray,
    filename: String,
    place: String,
    code: String,
    lng: Double?,
    lat: Double?,
    address: String,
    taken: String,
    marked: Boolean,
    dirId: String,
    takenMs: Long,
) {
    val ossResult = runCatching {
        ApiClient.tryUploadToOss(bytes, filename, place, code, lng, lat, address, taken, marked, dirId, takenMs)
    }
    // Only a true result ends here; a false result or an exception both fall through to the
    // multipart fallback.
    if (ossResult.getOrNull() == true) return
    // OSS 直传抛异常 → 报警；随后回落原 /upload
    val ossErr = ossResult.exceptionOrNull()
    // A false result without an exception raises no oss_upload alert.
    if (ossErr != null) {
        // This is wrapped so that a failing alert call cannot stop the fallback upload.
        runCatching {
            ApiClient.reportAlert("oss_upload", ApiClient.toBrief(ossErr), place, filename)
        }
    }
    try {
        ApiClient.withFailover { b ->
            val boundary = "----sitecam" + System.currentTimeMillis()
            val c = (URL("$b/api/photo/upload").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("X-Token", Prefs.token)
            }
            val nl = "\r\n"
            c.outputStream.use { os ->
                writeField(os, boundary, nl, "place", place)
                writeField(os, boundary, nl, "code", code)
                // Null coordinates and a blank dirId leave their fields out entirely.
                if (lng != null) writeField(os, boundary, nl, "lng", lng.toString())
                if (lat != null) writeField(os, boundary, nl, "lat", lat.toString())
                writeField(os, boundary, nl, "address", address)
                writeField(os, boundary, nl, "taken", taken)
                // For example, a takenMs of 0 or -1 sends no taken_ms field.
                if (takenMs > 0) writeField(os, boundary, nl, "taken_ms", takenMs.toString())
                writeField(os, boundary, nl, "marked", if (marked) "1" else "0")
                if (dirId.isNotBlank()) writeField(os, boundary, nl, "dir_id", dirId)
                // The file part comes after every text field.
                os.write("--$boundary$nl".toByteArray())
                os.write("Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"$nl".toByteArray())
                os.write("Content-Type: image/jpeg$nl$nl".toByteArray())
                os.write(bytes)
                os.write(nl.toByteArray())
                os.write("--$boundary--$nl".toByteArray())
            }
            ApiClient.read(c)
        }
    } catch (e: Throwable) {
        // 回落上传也失败 → 上报 photo_lost 告警（地点 + 文件名 + 异常摘要）
        runCatching {
            ApiClient.reportAlert("photo_lost", ApiClient.toBrief(e), place, filename)
        }
        // The original upload error still reaches the caller after the alert attempt.
        throw e
    }
}
