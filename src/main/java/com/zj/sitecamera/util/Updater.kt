/*
 * Drives in-app updates: it asks ApiClient for the latest release, compares its code with the
 * installed version, shows the parsed release notes, then either streams the APK itself with a
 * progress dialog or hands the URL to the system DownloadManager. In-app downloads run on netScope
 * and post results back through runOnUiThread, guarded by a per-download AtomicBoolean so a
 * dismissed dialog or a finishing activity is left alone. A finished in-app download must pass
 * verify before install is called. Files left by the background path are found later by
 * checkPendingInstall, which reads each archive's version code and stores the highest code already
 * offered in Prefs.
 */
package com.zj.sitecamera.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs

import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用内更新：检查更新、显示更新说明、应用内或后台下载安装包并拉起安装。
 *
 * - 网络层用 SupervisorJob 的 scope：单次失败不会取消后续请求
 * - 已下载但未安装的安装包由 [checkPendingInstall] 检测并提示
 */
object Updater {

    /**
     * Lives as long as the process, not any activity; with SupervisorJob a failed download
     * coroutine does not cancel the scope, so later launches still run.
     */
    private val netScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reads the installed version code; any lookup error yields 0, which makes every positive
     * server code count as newer in hasUpdate.
     */
    fun currentCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        pi.longVersionCode.toInt()
    } catch (_: Exception) { 0 }

    /**
     * True only when the update is non-null, its code is strictly higher than the installed one
     * and its file path is not blank; e.g. installed 41 and server 42 with a file gives true,
     * while server 41 gives false.
     */
    fun hasUpdate(ctx: Context, u: ApiClient.AppUpdate?): Boolean =
        u != null && u.code > currentCode(ctx) && u.file.isNotBlank()

    /**
     * Whether the user has let this app request package installs; both install and
     * checkPendingInstall depend on it.
     */
    private fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /** 检查更新 + 弹窗。silent 为 true 时不提示"已是最新"和失败信息。 */
    fun checkAndPrompt(activity: Activity, silent: Boolean) {
        // Activities that are not lifecycle owners get no check at all, since the request needs a
        // scope tied to their lifecycle.
        val owner = activity as? LifecycleOwner ?: return
        // Running on lifecycleScope cancels the request when the activity is destroyed, and the
        // callbacks run on the main thread, so they can show dialogs and toasts directly.
        owner.lifecycleScope.launch {
            ApiClient.fetchUpdate()
                .onSuccess { u ->
                    if (hasUpdate(activity, u)) showUpdateDialog(activity, u)
                    else if (!silent) Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                }
                .onFailure { e ->
                    if (!silent) {
                        // Maps known failures to readable hints: a 404 ApiException, an
                        // unresolvable host and a socket timeout; anything else shows the
                        // exception message as it is.
                        val msg = when {
                            e is ApiClient.ApiException && e.code == 404 -> "服务器还没开启更新服务（机顶盒需要更新到新版服务端）"
                            e is UnknownHostException -> "网络不可用，检查手机联网后重试"
                            e is SocketTimeoutException -> "连接服务器超时，稍后重试"
                            else -> "${e.message}"
                        }
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    // ── 条目解析：将 notes 拆成"大模块(分组标题) + 子条目" ──
    private sealed class NoteBlock {
        /** 大模块标题 */
        data class Head(val text: String) : NoteBlock()
        /** 子条目 */
        data class Item(val text: String) : NoteBlock()
    }

    /**
     * Turns free-form notes into an ordered list of headings and items. Circled numerals become
     * line breaks and full-width spaces become plain spaces, then each trimmed non-empty line is
     * handled on its own. For example, "①【相机】1.修复闪退" splits into an empty line and "【相机】1.修复闪退",
     * which gives Head("相机") followed by Item("修复闪退").
     */
    private fun parseNotes(notes: String): List<NoteBlock> {
        // 首先把 ① ② ③ ④ 这种"大模块"标记换成换行，方便后续逐行解析
        val text = notes.replace(Regex("[①②③④⑤⑥⑦⑧⑨⑩]"), "\n").replace("\u3000", " ")
        val out = mutableListOf<NoteBlock>()
        for (raw in text.split('\n')) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // The lazy group stops at the first closing bracket, so "【A】x【B】" gives the heading A
            // and the rest "x【B】".
            val bracket = Regex("^【(.+?)】(.*)$").find(line)
            if (bracket != null) {
                val head = bracket.groupValues[1]
                val rest = bracket.groupValues[2].trim()
                out.add(NoteBlock.Head(head))
                if (rest.isEmpty()) continue
                // 紧跟在标题后面的子条目
                val restClean = rest.replace(Regex("^\\d+[.、)]"), "").trimStart('-', '·', '•', '*').trim()
                if (restClean.isEmpty()) continue
                // Entries over 60 characters are treated as several points joined by full- or
                // half-width semicolons. Each non-empty piece becomes its own item, so a
                // 70-character "a；b" yields two items.
                if (restClean.length > 60) {
                    restClean.split(Regex("[；;]")).map { it.trim() }.filter { it.isNotEmpty() }
                        .forEach { out.add(NoteBlock.Item(it)) }
                } else out.add(NoteBlock.Item(restClean))
                continue
            }
            // 普通子条目
            val item = line.replace(Regex("^\\d+[.、)]"), "").trimStart('-', '·', '•', '*').trim()
            if (item.isEmpty()) continue
            // Plain lines follow the same splitting rule as the text after a heading.
            if (item.length > 60) {
                item.split(Regex("[；;]")).map { it.trim() }.filter { it.isNotEmpty() }
                    .forEach { out.add(NoteBlock.Item(it)) }
            } else out.add(NoteBlock.Item(item))
        }
        return out
    }

    /**
     * Builds the notes dialog from the version name, the parsed note blocks in a scroll view, and
     * two buttons. Because it is not cancelable, back presses and outside touches do not close it;
     * only the buttons do.
     */
    fun showUpdateDialog(activity: Activity, u: ApiClient.AppUpdate) {
        val dp = activity.resources.displayMetrics.density
        val ctx = activity

        // 版本号小字 + 解析后的多行条目
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((22 * dp).toInt(), (4 * dp).toInt(), (22 * dp).toInt(), (8 * dp).toInt())
        }
        container.addView(TextView(ctx).apply {
            text = u.name
            textSize = 13f
            setTextColor(0xFF8A8A8E.toInt())
            setPadding(0, 0, 0, (8 * dp).toInt())
        })
        // Blank notes fall back to a fixed prompt. If parsing still yields nothing, for example
        // notes made only of bullet characters, the raw text is shown as a single item.
        val rawNotes = u.notes.ifBlank { "发现新版本，是否更新？" }
        val blocks = parseNotes(rawNotes).ifEmpty { listOf(NoteBlock.Item(rawNotes)) }
        val notesScroll = ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
        }
        val notesColumn = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        blocks.forEach { b ->
            when (b) {
                is NoteBlock.Head -> {
                    notesColumn.addView(TextView(ctx).apply {
                        text = b.text
                        textSize = 13f
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                        setTextColor(0xFF0A84FF.toInt())
                        // The first heading gets 2dp of top padding and later ones 13dp, to
                        // separate the groups.
                        setPadding(0, (if (notesColumn.childCount == 0) 2 else 13).let { (it * dp).toInt() }, 0, (3 * dp).toInt())
                    })
                }
                is NoteBlock.Item -> {
                    notesColumn.addView(TextView(ctx).apply {
                        val span = SpannableString("${b.text}")
                        // A 13dp indent for the following lines makes the wrapped lines of an item
                        // hang under its first line, while the first line starts flush.
                        span.setSpan(
                            LeadingMarginSpan.Standard(0, (13 * dp).toInt()),
                            0, span.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        text = span
                        textSize = 14f
                        setTextColor(0xFF1C1C1E.toInt())
                        setLineSpacing((3 * dp).toInt().toFloat(), 1.0f)
                        setPadding(0, (3 * dp).toInt(), 0, (3 * dp).toInt())
                    })
                }
            }
        }
        notesScroll.addView(notesColumn)
        container.addView(notesScroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // 条目过多时限制最大高度（屏高的 46%），其余部分滚动查看
        notesScroll.post {
            // Runs after layout, once the measured height is known. On a 2000px-tall screen the
            // cap is 920px, and only note lists taller than that are clamped.
            val maxH = (activity.resources.displayMetrics.heightPixels * 0.46f).toInt()
            if (notesScroll.height > maxH) {
                notesScroll.layoutParams = notesScroll.layoutParams.apply { height = maxH }
                notesScroll.requestLayout()
            }
        }

        val builder = AlertDialog.Builder(ctx)
            .setTitle(u.name)
            .setView(container)
            .setCancelable(false)
            .setPositiveButton("立即更新") { _, _ -> downloadInApp(activity, u) }
            .setNegativeButton("以后再说", null)

        builder.show()
    }

    /** 应用内下载：弹出进度窗显示实时进度，完成后校验并安装。 */
    private fun downloadInApp(activity: Activity, u: ApiClient.AppUpdate) {
        val dp = activity.resources.displayMetrics.density
        val ctx = activity

        // 进度窗：百分比 + 进度条 + 已下/总大小
        val pctText = TextView(ctx).apply {
            text = "0%"
            textSize = 16f
            setTextColor(0xFF1C1C1E.toInt())
        }
        val pb = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        val sizeText = TextView(ctx).apply {
            text = "正在连接服务器…"
            textSize = 12.5f
            setTextColor(0xFF8A8A8E.toInt())
        }
        val head = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (14 * dp).toInt(), (20 * dp).toInt(), (2 * dp).toInt())
            addView(pctText)
            addView(pb, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * dp).toInt() })
            addView(sizeText, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (6 * dp).toInt() })
        }

        val cancelled = AtomicBoolean(false)
        // The dialog is not cancelable; it closes only through the two button handlers attached
        // below or when a download callback dismisses it.
        val dlg = AlertDialog.Builder(ctx)
            .setTitle(u.name)
            .setView(head)
            .setPositiveButton("后台下载", null).setNegativeButton("取消", null)
            .setCancelable(false).create()
        // Button handlers are attached only after show, because getButton returns the buttons only
        // once the dialog is displayed.
        dlg.show()

        // 取消：标记后，下载协程仍会跑完但不再回 UI；下完也不弹安装
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The in-app coroutine is not stopped here; downloadInBackground starts a separate
            // DownloadManager download of the first update URL.
            cancelled.set(true); dlg.dismiss()
            // 转后台：交给系统下载管理器继续下载
            downloadInBackground(activity, u)
        }
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            cancelled.set(true); dlg.dismiss()
            Toast.makeText(activity, "已取消下载", Toast.LENGTH_SHORT).show()
        }

        // Runs on IO; downloadApk returns a Result whose success value is the downloaded File, and
        // its progress lambda is re-posted to the UI thread.
        netScope.launch {
            ApiClient.downloadApk(activity.applicationContext, u) { pct, downloaded, total ->
                activity.runOnUiThread {
                    if (cancelled.get() || activity.isFinishing) return@runOnUiThread
                    // A negative pct means the total size is unknown: the bar keeps its last value
                    // and the percentage text is cleared. A total of 0 or less likewise shows only
                    // the downloaded amount.
                    if (pct >= 0) pb.progress = pct
                    pctText.text = if (pct >= 0) "${pct}%" else ""
                    sizeText.text = if (total > 0)
                        "${mb(downloaded)} / ${mb(total)}"
                    else "${mb(downloaded)}"
                }
            }.onSuccess { file ->
                activity.runOnUiThread {
                    if (cancelled.get() || activity.isFinishing) return@runOnUiThread
                    dlg.dismiss()
                    // The file is installed only if its package name matches this app and its
                    // version code reaches u.code; any other file is deleted.
                    if (verify(activity, file, u)) {
                        install(activity, file)
                    } else {
                        file.delete()
                        Toast.makeText(activity,
                            "安装包校验未通过，已删除，请稍后重试或改用「后台更新」",
                            Toast.LENGTH_LONG).show()
                    }
                }
            }.onFailure { e ->
                activity.runOnUiThread {
                    if (cancelled.get() || activity.isFinishing) return@runOnUiThread
                    dlg.dismiss()
                    Toast.makeText(activity, "${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 后台下载：交给系统 DownloadManager 排队下载，进度见通知栏。 */
    fun downloadInBackground(activity: Activity, u: ApiClient.AppUpdate) {
        // Only the first URL from updateUrls is used; an empty list stops here with a toast.
        val url = ApiClient.updateUrls(u).firstOrNull()
        if (url == null) {
            Toast.makeText(activity, "没有可用的下载地址", Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = activity.applicationContext
        // The file name is the last path segment of u.file, e.g. "apk/app-42.apk" becomes
        // "app-42.apk". A path ending in "/" falls back to a name built from the version name.
        val name = u.file.substringAfterLast('/').ifBlank { "update-${u.name}.apk" }

        // 清理同名旧包及 .part 临时文件
        ctx.getExternalFilesDir("update")?.let { dir ->
            File(dir, name).takeIf { it.exists() }?.delete()
            // Both deletions target the update directory that the request below writes into; if
            // external storage is unavailable, the cleanup is skipped.
            File(dir, "$name.part").takeIf { it.exists() }?.delete()
        }

        // Any exception from the system service or from building the request is shown to the user
        // instead of propagating.
        try {
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The notification stays visible during and after completion. The file goes into the
            // app-specific external update directory, where checkPendingInstall later looks for
            // it.
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(u.name)
                .setDescription("后台下载中，手机可继续使用")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(ctx, "update", name)
            dm.enqueue(req)
            Toast.makeText(activity, "已转入后台下载，进度见通知栏；下完点通知即可安装", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "后台下载开启失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** 检测 update 目录中已下载但未安装的最新安装包，提示安装 */
    fun checkPendingInstall(activity: Activity) {
        val ctx = activity
        // Without install permission nothing is offered, so no prompt is used up on a package that
        // could not be installed yet.
        if (!canInstall(ctx)) return
        val dir = activity.getExternalFilesDir("update") ?: return
        // Only non-empty .apk files count, and only the newest by modification time is considered.
        val cands = dir.listFiles { f -> f.isFile && f.name.endsWith(".apk") && f.length() > 0 } ?: return
        val f = cands.maxByOrNull { it.lastModified() } ?: return
        // An archive that cannot be parsed gives code 0 and is therefore ignored.
        val code = apkCode(ctx, f)
        if (code <= currentCode(ctx)) return
        // 每个待安装包只提示一次，避免反复弹
        if (Prefs.updatePromptedCode >= code) return
        // The code is stored before the dialog shows, so choosing 稍后 also counts as prompted. E.g.
        // once code 42 has been shown, a later check of the same file returns early.
        Prefs.updatePromptedCode = code
        AlertDialog.Builder(ctx).setTitle("发现已下载的更新")
            .setMessage("检测到已下载好的新版本安装包，是否现在安装？")
            .setNegativeButton("稍后", null)
            .setPositiveButton("立即安装") { _, _ -> install(activity, f) }
            .show()
    }

    /** 拉起系统安装界面；未允许安装未知应用时跳转到设置页 */
    fun install(activity: Activity, apk: File) {
        val ctx = activity
        // Without permission the user is sent to this package's unknown-sources settings page and
        // must tap install again afterwards; a missing settings screen is silently ignored.
        if (!canInstall(ctx)) {
            Toast.makeText(ctx, "请先允许本应用安装未知应用，再点安装", Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName))
                )
            } catch (_: Exception) {}
            return
        }
        try {
            // The authority is the package name plus ".fileprovider"; a file outside the
            // provider's configured paths throws, and the catch below reports it.
            val uri = FileProvider.getUriForFile(
                activity, activity.packageName + ".fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Granting read permission on the content URI lets the system installer open the
                // APK.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * For example, 5,242,880 bytes becomes "5.0 MB"; the fixed locale keeps a dot as the decimal
     * separator.
     */
    private fun mb(bytes: Long): String =
        String.format(Locale.CHINA, "%.1f MB", bytes / 1024.0 / 1024.0)

    /** APK 基础校验：包名一致 + 版本码不低于目标，杜绝装到假包 */
    private fun verify(ctx: Context, apk: File, u: ApiClient.AppUpdate): Boolean {
        val pm = ctx.packageManager
        // A file the package manager cannot parse fails verification.
        val info = pm.getPackageArchiveInfo(apk.absolutePath, 0) ?: return false
        if (info.packageName != ctx.packageName) return false
        return info.longVersionCode.toInt() >= u.code
    }

    /**
     * Returns 0 for unparseable archives, which checkPendingInstall treats as not newer than the
     * installed version.
     */
    private fun apkCode(ctx: Context, apk: File): Int {
        val pi = ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: return 0
        return pi.longVersionCode.toInt()
    }
}
