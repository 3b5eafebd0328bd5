package com.zj.sitecamera.api

/**
 * Holds the data shapes for site stats, storage status, team invites and team logo. StorageStatus
 * has defaults for every field, so StorageStatus() gives local mode, server online, OSS off and
 * all counts and byte sizes at zero.
 */
class ApiClient {
    // ── 站点统计 ─────────────────────────────────────────────────────────────
    data class SiteStatItem(val place:String, val district:String, val team:String,
                            val total:Int, val dates:List<String> = emptyList(), val by:List<SiteBy> = emptyList(), val town:String = "")

    // ── 存储状态 ─────────────────────────────────────────────────────────────
    data class StorageStatus(
        val mode:String="local", val ossEnabled:Boolean=false, val bucket:String="", val ossDomain:String="",
        val serverOnline:Boolean=true, val ossOnline:Boolean=false,
        val cloudBytes:Long=0, val cloudCount:Int=0, val localBytes:Long=0, val localCount:Int=0, val pendingCount:Int=0,
        val diskBytes:Long=0, val totalBytes:Long=0, val totalCount:Int=0)

    // ── 团队邀请码 ───────────────────────────────────────────────────────────
    data class TeamInvite(val team:String, val code:String, val orgId:String="", val orgPath:String="",
        val auto:Boolean=false, val remainMs:Long=-1L, val expireText:String="", val expired:Boolean=false)

    // ── 团队 Logo 配置 ───────────────────────────────────────────────────────
    data class TeamLogo(val logo:String, val alpha:Int, val size:Int, val on:Boolean=true)

}
