package com.zj.sitecamera.api

class ApiClient {

    /**
     * url defaults to empty, so an update can be built from code, name, notes and file alone.
     */
    data class AppUpdate(
        val code: Int,
        val name: String,
        val notes: String,
        val file: String,
        val url: String = ""
    )

    /**
     * Fields after recycleCount have defaults and may be omitted. An omitted viewScope means the
     * whole team is visible, while an omitted deleteScope limits deletion to one's own photos.
     */
    data class CloudStats(
        val photoCount: Int,        // 可见照片数
        val totalSize: Long,        // 占用空间
        val locationCount: Int,     // 关联地点数
        val memberCount: Int,       // 团队成员数
        val markedCount: Int,       // 标记的照片数
        val recycleCount: Int,       // 回收站照片数
        val hierFingerprint: String = "",   // 目录结构指纹
        val dirCount: Int = 0,              // 目录数
        val ungroupedCount: Int = 0,        // 未归类可见数
        val maxDepth: Int = 0,              // 目录最大深度
        val viewScope: String = "team",     // 可见范围：team 全员 / own 仅自己
        val deleteScope: String = "own"     // 删除权限：team 删全队 / own 仅删自己
    )

    // 成员图库分组/删除权限
    data class AppSettings(
        val defaultRadius: Int,
        val memberPhotoScope: String,        // team=团队全员可查组员图库 / self=仅自己
        val memberPhotoDeleteScope: String,   // team=可删全队 / own=仅删自己
        val memberCrossTeam: Boolean = false  // true=一人多队可切换团队
    )

    /**
     * place holds a locationId and code holds a localId. Equality compares every field, so the
     * same photo differs once marked or deleted changes.
     */
    data class CloudPhoto(
        val id: String,
        val place: String,             // locationId
        val code: String,              // localId
        val byName: String,            // by 名称
        val taken: String,             // 显示用拍摄时间
        val file: String,              // 原图相对路径 或 files 键
        val marked: Boolean,
        val deleted: Boolean,
        val size: Long,
        val by: String = "",          // by id
        val dirId: String = "",        // 归属目录
        val thumbUrl: String = "",     // 缩略图 files 键
        val viewUrl: String = ""       // 原图 files 键
    )

}
