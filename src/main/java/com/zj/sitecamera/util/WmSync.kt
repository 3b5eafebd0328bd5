/*
 * Keeps the local watermark templates and address-level scale in step with a server copy, using a
 * revision number stored in Prefs.wmRev. Callers use pull to overwrite silently, or, for
 * non-admins, detect followed by accept or skip depending on the user's answer. Push is admin only
 * and stores the returned revision so the admin's own upload is not seen as new. wmSkipRev holds a
 * declined revision, so detect stays quiet until the server revision changes again.
 */
package com.zj.sitecamera.util

import android.content.Context
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 团队水印模板同步：
 *  - pull：静默拉取；服务器版本 rev 变化 → 覆盖本地；服务器无模板时管理员推送一份。
 *  - detect：非管理员探测新模板，用于弹「团队有新模板」提醒（不覆盖）。
 *  - push：管理员把本地模板列表 + 选中 + 刻度一次推上去。
 */
object WmSync {

    /** 静默拉取并覆盖本地。 */
    suspend fun pull(context: Context): Boolean = withContext(Dispatchers.IO) {
        // A failed fetch returns false and leaves all local state untouched.
        val st = ApiClient.fetchWmTemplates().getOrNull() ?: return@withContext false
        Prefs.wmServerSelected = st.selected
        // Revision 0 means the server has no templates, so false is returned even when an admin
        // push succeeds.
        if (st.rev == 0L) {
            // 服务器无模板：管理员推送一份本地模板
            if (Prefs.isAdmin) push(context)
            return@withContext false
        }
        // Levels are checked before the revision comparison, so a non-admin still picks up new
        // levels when the template revision is unchanged.
        var changed = applyServerAddrLevels(st)
        if (st.rev == Prefs.wmRev) return@withContext changed
        // The last argument is true only for non-admins.
        val applied = TemplateStore.applyServer(context, st.templates, st.selected, !Prefs.isAdmin)
        // Storing the revision means the next pull at the same revision only rechecks levels.
        Prefs.wmRev = st.rev
        return@withContext applied || changed
    }

    /** 服务器刻度与本地不同则写入；管理员在本机当前版本上不覆盖。 */
    private fun applyServerAddrLevels(st: ApiClient.WmServerState): Boolean {
        // A null scale from the server keeps the local value.
        val remote = st.addrLevels ?: return false
        // An admin already on the server revision keeps local levels, so unpushed local changes
        // are not undone by a pull.
        if (Prefs.isAdmin && st.rev == Prefs.wmRev) return false
        if (Prefs.addrLevels == remote) return false
        Prefs.addrLevels = remote
        return true
    }

    /** 管理员推送：模板 + 选中 + 刻度 → 拿 rev。 */
    suspend fun push(context: Context): Long? {
        // Non-admins get null without any network call.
        if (!Prefs.isAdmin) return null
        val list = TemplateStore.teamTemplates(context)
        // 选中为 m_* 时改用第一个内置模板
        val sel = TemplateStore.selectedId(context).let { id ->
            if (id.startsWith("m_")) TemplateStore.BUILTINS[0].id else id
        }
        // A failed push returns null and leaves wmRev unchanged.
        val res = ApiClient.pushWmTemplates(list, sel, Prefs.addrLevels)
        return res.getOrNull()?.also { rev ->
            Prefs.wmRev = rev          // 自己的改动不触发拉取提醒
        }
    }

    /**
     * 非管理员探测：拉取服务器模板；版本与本地不同且未被跳过 → 返回待确认状态，null 表示无需提醒。
     * 只记录服务器选中项，不覆盖本地模板。
     */
    suspend fun detect(context: Context): ApiClient.WmServerState? = withContext(Dispatchers.IO) {
        if (Prefs.isAdmin) return@withContext null               // 管理员不需要更新通知
        val st = ApiClient.fetchWmTemplates().getOrNull() ?: return@withContext null
        Prefs.wmServerSelected = st.selected
        // Zero or negative revisions mean there is nothing to offer.
        if (st.rev <= 0L) return@withContext null
        if (st.rev == Prefs.wmRev) return@withContext null       // 已是当前版本
        if (st.rev == Prefs.wmSkipRev) return@withContext null   // 用户上次选了「以后再说」
        // An empty server list is never offered as an update.
        if (st.templates.isEmpty()) return@withContext null
        st
    }

    /** 用户确认「立即更新」：服务器模板覆盖本地。 */
    fun accept(context: Context, st: ApiClient.WmServerState): Boolean {
        // Unlike pull, this always passes true, whoever the user is.
        val changed = TemplateStore.applyServer(context, st.templates, st.selected, true)
        val addrChanged = applyServerAddrLevels(st)
        Prefs.wmRev = st.rev
        Prefs.wmSkipRev = 0L            // 已处理，清掉跳过标记
        return changed || addrChanged
    }

    /** 用户选「以后再说」：记下本次跳过版本。 */
    fun skip(st: ApiClient.WmServerState) { Prefs.wmSkipRev = st.rev }

    /** 非管理员单独同步刻度。 */
    suspend fun syncAddrLevelsOnly(): Boolean = withContext(Dispatchers.IO) {
        // Admins return false without fetching, since their local levels are the source.
        if (Prefs.isAdmin) return@withContext false
        val st = ApiClient.fetchWmTemplates().getOrNull() ?: return@withContext false
        applyServerAddrLevels(st)
    }

    /** 弹窗里展示用的服务器模板名（选中里找不到退第一个兜底）。 */
    fun defaultName(st: ApiClient.WmServerState): String =
        st.templates.firstOrNull { it.id == st.selected }?.name
            ?: st.templates.firstOrNull()?.name
            ?: "团队水印"
}
