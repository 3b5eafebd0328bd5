package com.zj.sitecamera.api

/**
 * Singleton object, so the one appVersion value is shared by every caller in the process.
 */
object ApiClient {
    /**
     * Starts empty and is private, so only code inside this object can change it.
     */
    private var appVersion: String = ""

    /**
     * scopeText defaults to empty, so callers may omit it; equality compares all seven fields.
     */
    data class Me(
        val phone: String, val name: String, val role: String,
        val orgId: String, val team: String, val orgPath: String,
        val scopeText: String = ""
    )

    // 成员:含最近在线时间、授权目录/项目数及首项名字
    data class Member(
        val phone: String, val name: String, val role: String, val orgId: String,
        val disabled: Boolean, val photoCount: Int, val appVersion: String = "",
        val lastSeen: String = "",            // 最近在线时间
        val scopeDirs: Int = 0,               // 已授权目录数
        val scopeSites: Int = 0,              // 已授权项目数
        val scopeTop: String = ""             // 已授权首项名字
    )

    /** 一张已传照片(文件名 + 拍摄时刻) */
    data class MinePhoto(val file: String, val taken: String)

    // 机构树节点
    data class OrgNode(val id: String, val name: String, val parentId: String, val order: Int)

    // 照片名对应的信息:exists=是否存在;canSee=是否有权查看;by/byName=上传人及其姓名;dirId=所在目录
    data class PhotoNameInfo(
        val file: String, val exists: Boolean, val canSee: Boolean,
        val by: String, val byName: String, val dirId: String
    )

    // 项目下的上传人及其照片数
    data class SiteBy(val phone: String, val name: String, val count: Int)
}
