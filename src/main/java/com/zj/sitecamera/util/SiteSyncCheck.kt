/*
 * Decides whether the local site library matches the server and keeps the result in Prefs. check()
 * first saves the previous cloud directory count and then calls refreshCloudStats(), which
 * overwrites the cached cloud statistics. It then compares the fresh statistics with the local
 * database count and the DirStore directory count, and sets siteSyncPending to match the outcome.
 * After a successful sync, markSynced() stores the fingerprint that later checks compare against,
 * and clearFingerprint() resets that record.
 */
package com.zj.sitecamera.util

import com.zj.sitecamera.App
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs

/**
 * 站点库同步检测：联网轻量请求 + 与本机缓存比对。
 *
 * 规则：
 * - 有 cloudFingerprint：比对站点总数、目录数与上次同步记录的层级指纹
 * - 指纹未变但云端与本机目录数不同：视为目录层级调整，需同步
 * - 无指纹：仅比对站点数
 */
object SiteSyncCheck {

    data class Result(
        val inSync: Boolean,
        val cloudCount: Int,
        val localCount: Int,
        val cloudDirCount: Int,
        val localDirCount: Int,
        val cloudFingerprint: String,
        val reason: String? = null,
    )

    /** 刷新云端统计并写入缓存；优先 fetchStats，失败时退回 fetchLocStats */
    suspend fun refreshCloudStats(): ApiClient.CloudStats? {
        /**
         * A blank token returns null without any request, so check() also returns null.
         */
        if (Prefs.token.isBlank()) return null
        /**
         * Both branches write the same five Prefs fields; if both requests fail, Prefs is left
         * unchanged.
         */
        ApiClient.fetchStats().getOrNull()?.let { stats ->
            Prefs.lastCloudCount = stats.locationCount
            Prefs.lastCloudCheckAt = System.currentTimeMillis()
            Prefs.lastCloudDirCount = stats.dirCount
            Prefs.photoViewScope = stats.viewScope
            Prefs.photoDeleteScope = stats.deleteScope
            return stats
        }
        return ApiClient.fetchLocStats().getOrNull()?.also { stats ->
            Prefs.lastCloudCount = stats.locationCount
            Prefs.lastCloudCheckAt = System.currentTimeMillis()
            Prefs.lastCloudDirCount = stats.dirCount
            Prefs.photoViewScope = stats.viewScope
            Prefs.photoDeleteScope = stats.deleteScope
        }
    }

    suspend fun localCount(): Int {
        return try {
            // Any database failure counts as zero sites, so a nonzero cloud count then reports a
            // mismatch.
            App.db.locationDao().allOnce().size
        } catch (_: Throwable) { 0 }
    }

    fun localDirCount(): Int {
        val dirs = DirStore.load()
        // An empty DirStore falls back to the recorded count, which is -1 after
        // clearFingerprint().
        return if (dirs.isEmpty()) Prefs.lastLocalDirCount else dirs.size
    }

    /** 检测本机站点库是否与云端一致；未登录或获取云端统计失败时返回 null */
    suspend fun check(): Result? {
        // The directory count recorded before this refresh, which overwrites it.
        val lastDirCount = Prefs.lastCloudDirCount
        val stats = refreshCloudStats() ?: return null
        val localN = localCount()
        val localDirs = localDirCount()
        val fp = stats.hierFingerprint

        // Without a fingerprint only site counts decide the result; directory counts are reported
        // but not compared.
        if (fp.isBlank()) {
            val countOk = stats.locationCount == localN
            Prefs.siteSyncPending = !countOk
            return Result(
                inSync = countOk,
                cloudCount = stats.locationCount,
                localCount = localN,
                cloudDirCount = stats.dirCount,
                localDirCount = localDirs,
                cloudFingerprint = "",
                reason = if (countOk) null else "站点数量不一致（云端 ${stats.locationCount} / 本机 $localN）",
            )
        }

        val reason: String? = when {
            // A blank stored fingerprint, such as before the first sync or after clearing, asks
            // for a sync whatever the counts are.
            Prefs.lastHierFingerprint.isBlank() ->
                "本机还没有层级记录，请先同步一次站点库"
            Prefs.lastHierFingerprint != fp -> when {
                // Example: the previous refresh cached 12 directories and the server now reports
                // 13, so the directory change wins even if site counts also differ.
                lastDirCount != stats.dirCount ->
                    "目录层级有调整（云端 ${stats.dirCount} 个目录）"
                stats.locationCount != localN ->
                    "站点数量不一致（云端 ${stats.locationCount} / 本机 $localN）"
                else -> "站点信息或归属有调整（层级指纹已变化）"
            }
            stats.locationCount != localN ->
                "站点数量不一致（云端 ${stats.locationCount} / 本机 $localN）"
            // The positive checks skip this comparison when either count is unknown, for example a
            // local count of -1.
            stats.dirCount > 0 && localDirs > 0 && stats.dirCount != localDirs ->
                "目录层级有调整（云端 ${stats.dirCount} 个目录 / 本机 $localDirs 个）"
            else -> null
        }

        val result = Result(
            inSync = reason == null,
            cloudCount = stats.locationCount,
            localCount = localN,
            cloudDirCount = stats.dirCount,
            localDirCount = localDirs,
            cloudFingerprint = fp,
            reason = reason,
        )
        Prefs.siteSyncPending = !result.inSync
        return result
    }

    /** 同步站点库成功后：记录当前云端指纹与目录数 */
    fun markSynced(cloudFingerprint: String, dirCount: Int) {
        // A blank fingerprint or a dirCount of zero or less keeps the earlier values, but the
        // pending flag is cleared either way.
        if (cloudFingerprint.isNotBlank()) Prefs.lastHierFingerprint = cloudFingerprint
        if (dirCount > 0) {
            Prefs.lastCloudDirCount = dirCount
            Prefs.lastLocalDirCount = dirCount
        }
        Prefs.siteSyncPending = false
    }

    fun clearFingerprint() {
        Prefs.lastHierFingerprint = ""
        Prefs.lastCloudDirCount = -1
        Prefs.lastLocalDirCount = -1
        Prefs.siteSyncPending = false
    }
}
