package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 存储健康状态 */
suspend fun ApiClient.fetchStorageStatus(): Result<ApiClient.StorageStatus> = withContext(Dispatchers.IO) {
    runCatching {
        val r = ApiClient.get("/api/storage/status")
        val j = JSONObject(r)
        // Missing keys fall back to defaults. Mode is local, the server is assumed online, and OSS
        // is assumed disabled and offline. Counts and byte sizes are 0, and text fields are empty.
        ApiClient.StorageStatus(
            mode = j.optString("mode", "local"),
            ossEnabled = j.optBoolean("oss_enabled", false),
            bucket = j.optString("bucket"),
            ossDomain = j.optString("oss_domain"),
            serverOnline = j.optBoolean("server_online", true),
            ossOnline = j.optBoolean("oss_online", false),
            cloudBytes = j.optLong("cloud_bytes", 0),
            cloudCount = j.optInt("cloud_count", 0),
            localBytes = j.optLong("local_bytes", 0),
            localCount = j.optInt("local_count", 0),
            pendingCount = j.optInt("pending_count", 0),
            diskBytes = j.optLong("disk_bytes", 0),
            totalBytes = j.optLong("total_bytes", 0),
            totalCount = j.optInt("total_count", 0),
        )
    }
}
