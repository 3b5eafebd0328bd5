/*
 * Uploads one issue image as a single-part multipart POST to /api/issue/img inside
 * ApiClient.withFailover, then returns the reply's file field, with any exception captured in the
 * Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 上传一张验收问题图到 /api/issue/img（multipart，走 failover）→ 返回响应里的 file 字段 */
internal suspend fun uploadIssueImageCall(filename: String, bytes: ByteArray): Result<String> {
    return runCatching {
        ApiClient.withFailover { b ->
            val boundary = "----sitecam" + System.currentTimeMillis()
            val c = (URL("$b/api/issue/img").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("X-Token", Prefs.token)
            }
            c.outputStream.use { os ->
                os.write("--$boundary\r\n".toByteArray())
                os.write("Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n".toByteArray())
                os.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                os.write(bytes)
                os.write("\r\n".toByteArray())
                os.write("--$boundary--\r\n".toByteArray())
            }
            // The reply body is parsed as JSON and its file field becomes the success value.
            JSONObject(ApiClient.read(c)).optString("file")
        }
    }
}
