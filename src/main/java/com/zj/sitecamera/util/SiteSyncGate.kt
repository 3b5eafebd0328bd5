/*
 * Decides whether this device's site database lags behind the cloud and, if so, shows a single
 * blocking dialog that names the changed sites and offers a one-tap sync. prompt first runs the
 * cheap SiteSyncCheck comparison, then calls diff to compare cloud and local sites by code.
 * buildMessage and messageLine turn the Diff into dialog text, and syncNow replaces the local rows
 * and records the new cloud state. shownOn is the only shared state and allows one dialog per
 * process.
 */
package com.zj.sitecamera.util

import android.app.Activity
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zj.sitecamera.App
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 云端站点库有变化但本机还是旧数据时的统一拦截提示。
 *
 * 先用 [SiteSyncCheck] 的轻量指纹对比，一致时不拉数据也不弹窗；有变化时再拉
 * 一次云端点位和本地库算清站点级差异，弹窗里列出具体站点名。
 *
 * 同一时间只允许出现一个提示；正在展示的 Activity 用 WeakReference 记录，
 * Activity 销毁后自动失效。
 */
object SiteSyncGate {

    /** 站点级差异。例如：名称、坐标半径变更、归属目录变更、新增、删除。 */
    data class Diff(
        val added: List<String> = emptyList(),
        val removed: List<String> = emptyList(),
        val moved: List<String> = emptyList(),
        val reassigned: List<String> = emptyList(),
        val renamed: List<String> = emptyList()
    ) {
        /**
         * A site whose coordinates and name both changed counts twice, once in moved and once in
         * renamed.
         */
        val total: Int
            get() = added.size + removed.size + moved.size + reassigned.size + renamed.size
        val isClean: Boolean
            get() = total == 0
    }

    /** 当前正在展示提示的 Activity（进程内单例）。 */
    private var shownOn: WeakReference<Activity>? = null
    /**
     * This is true only while the remembered activity is still alive and not finishing. A
     * collected or destroyed activity reads as false, so a later prompt can open without any
     * explicit reset.
     */
    private val isShowing: Boolean
        get() = shownOn?.get()?.let { !it.isFinishing && !it.isDestroyed } == true

    /**
     * 云端变了就弹提示。站点差异为空时，只有 [reason] 非空才提示，并用它作为
     * 文案开头。返回值表示提示是否已在展示；用户确认同步并成功后调 [onSynced]。
     */
    suspend fun prompt(
        activity: Activity,
        reason: String? = null,
        onSynced: (() -> Unit)? = null
    ): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        // Returns true so the caller treats the already-open dialog as the prompt.
        if (isShowing) return true
        if (Prefs.token.isBlank()) return false
        // A failed or null check is silent: no dialog is shown and false is returned.
        val check = runCatching { SiteSyncCheck.check() }.getOrNull() ?: return false
        if (check.inSync) return false
        val diff = diff() ?: return false
        if (diff.isClean && reason.isNullOrBlank()) return false

        // The positive listener is null here and attached after show(). The builder's listener
        // would dismiss the dialog on every click, and getButton only returns the button once the
        // dialog is shown.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("站点信息需要更新")
            .setMessage(buildMessage(diff, reason))
            .setCancelable(false)
            .setPositiveButton("立即同步", null)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        // Consuming the back key, together with setCancelable(false), leaves syncing as the only
        // way to close the dialog.
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        // The identity check stops a dismiss on an older activity's dialog from clearing the
        // marker set by a newer one.
        dialog.setOnDismissListener { if (shownOn?.get() === activity) shownOn = null }
        shownOn = WeakReference(activity)
        dialog.show()
        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positive.setOnClickListener {
            // If the activity is not a LifecycleOwner, the click does nothing and the dialog stays
            // open.
            val lifecycleOwner = activity as? LifecycleOwner ?: return@setOnClickListener
            positive.isEnabled = false
            positive.text = "正在同步…"
            lifecycleOwner.lifecycleScope.launch {
                val result = syncNow()
                result.onSuccess {
                    Toast.makeText(activity, "站点已同步（${it} 处）", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    onSynced?.invoke()
                }
                // On failure the dialog stays open and the button is re-enabled so the user can
                // retry.
                result.onFailure {
                    positive.isEnabled = true
                    positive.text = "重试同步"
                    Toast.makeText(
                        activity,
                        "同步失败：${it.message ?: "网络异常，请换个网络再试"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        return true
    }

    /**
     * 算清云端与本机的站点级差异。云端拉取失败时返回 null；本地库读取失败时
     * 按空库处理。
     */
    suspend fun diff(): Diff? = withContext(Dispatchers.IO) {
        val cloud = ApiClient.fetchLocations().getOrNull() ?: return@withContext null
        // If the local read fails, every cloud site is reported as added.
        val local = runCatching { App.db.locationDao().allOnce() }.getOrDefault(emptyList())
        // Sites with blank codes are ignored. If two sites share a code, associateBy keeps the
        // last one.
        val c = cloud.filter { it.code.isNotBlank() }.associateBy { it.code }
        val l = local.filter { it.code.isNotBlank() }.associateBy { it.code }

        // For example, cloud codes {A,B} and local codes {B,C} give added=[name of A] and
        // removed=[name of C]. A missing name falls back to the code.
        val added = (c.keys - l.keys).map { c[it]?.name ?: it }.sorted()
        val removed = (l.keys - c.keys).map { l[it]?.name ?: it }.sorted()

        val moved = mutableListOf<String>() // 坐标/半径调整
        val reassigned = mutableListOf<String>() // 归属目录调整
        val renamed = mutableListOf<String>()
        for ((code, site) in c) {
            val old = l[code] ?: continue
            // Coordinates differ when they are more than 1e-6 degrees apart. A cloud radius of 0
            // or less is never counted as a radius change.
            val coordsChanged = abs(site.lng - old.lng) > 1e-6 ||
                abs(site.lat - old.lat) > 1e-6 ||
                (site.radius > 0 && site.radius != old.radius)
            if (coordsChanged) moved += site.name
            if (site.dirId != old.dirId) reassigned += site.name
            // A blank cloud name is not reported as a rename.
            if (site.name.isNotBlank() && site.name != old.name) renamed += site.name
        }
        Diff(
            added = added,
            removed = removed,
            moved = moved.sorted(),
            reassigned = reassigned.sorted(),
            renamed = renamed.sorted()
        )
    }

    /** 拉最新站点 + 刷新目录 + 刷新指纹，一键完成（Result 给调用方展示成功/原因）。 */
    suspend fun syncNow(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val fresh = ApiClient.fetchLocations().getOrThrow()
            // All local rows are replaced with the fetched list, and no merge takes place.
            App.db.locationDao().clear()
            App.db.locationDao().insertAll(fresh)
            Prefs.lastSync = java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm", java.util.Locale.CHINA
            ).format(java.util.Date())
            DirStore.refresh() // 刷新目录缓存
            // 记下云端指纹，标记为已同步。
            val stats = SiteSyncCheck.refreshCloudStats()
            SiteSyncCheck.markSynced(stats?.hierFingerprint ?: "", stats?.dirCount ?: 0)
            // The success value is the number of fetched sites, which the toast shows.
            Result.success(fresh.size)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun buildMessage(d: Diff, reason: String?): String {
        if (d.isClean) {
            val head = reason ?: "服务端站点库有改动"
            return "$head\n\n同步后即可正常匹配站点。"
        }
        // Categories appear in this fixed order, and empty ones are dropped through the null that
        // messageLine returns.
        val lines = listOfNotNull(
            messageLine("新增站点", d.added),
            messageLine("坐标调整", d.moved),
            messageLine("归属目录调整", d.reassigned),
            messageLine("名称调整", d.renamed),
            messageLine("删除站点", d.removed)
        )
        return "服务端站点库有改动，本机还是旧数据。不同步会匹配不到站点，水印上的地名和坐标就是错的。\n\n${lines.joinToString("\n")}"
    }

    private fun messageLine(label: String, names: List<String>): String? {
        if (names.isEmpty()) return null
        // For example, 6 names show the first 4 joined by 、 followed by " 等 6 处".
        val preview = names.take(4).joinToString("、")
        val more = if (names.size > 4) " 等 ${names.size} 处" else ""
        return "· $label ${names.size} 处：$preview$more"
    }
}
