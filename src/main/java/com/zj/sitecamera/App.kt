/*
 * Sets up app-wide state when the process starts. It saves the Application as a singleton,
 * initialises Prefs and applies one-time settings migrations, and passes the app version to
 * ApiClient. It then installs a crash handler, warms ApiClient on a background thread, and starts
 * WmPoll, AutoSync and LogoStore. The crash handler saves the stack trace to a file, tries to post
 * it, and then passes the crash to the previous handler.
 */
package com.zj.sitecamera

import android.app.Application
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.AppDatabase
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.AutoSync
import com.zj.sitecamera.util.LogoStore
import com.zj.sitecamera.util.WmPoll
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first because the companion's db getter reads instance, and reading the lateinit
        // before this throws.
        instance = this
        Prefs.init(this)
        // 一次性迁移旧版设置
        Prefs.migrateLocInterval5s()
        Prefs.migrateAddrLevelsCityDist()
        Prefs.migrateSyncNetDefaultAny()
        ApiClient.appVersion = appVersion()
        installCrashHandler()
        // 独立线程预热 ApiClient，异常吞掉，不阻断启动
        Thread {
            // runBlocking runs on this spare thread, so onCreate does not wait for warmUp. Any
            // failure is dropped.
            try { runBlocking { ApiClient.warmUp() } } catch (e: Throwable) {}
        }.start()
        WmPoll.schedule(this)
        AutoSync.install(this)
        LogoStore.install(this)
        LogoStore.prefetch()
    }

    /** 全局崩溃捕获：写入 crash/crash_last.txt，并回传服务端 /api/crash。
     *  回传短超时、独立线程、失败吞掉，不阻断原崩溃流程。 */
    private fun installCrashHandler() {
        // Captured before it is replaced so the new handler can chain to it. If it is null,
        // nothing runs after the report.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        val app = this
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                val head = buildString {
                    append("time="); append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).append('\n')
                    append("version="); append(app.appVersion()).append('\n')
                    append("thread="); append(thread.name).append("\n\n")
                }
                val content = head + sw.toString()
                // 本地落地；写入失败也继续回传
                try {
                    // Falls back to internal filesDir when there is no external files dir. Each
                    // crash overwrites the same file, so only the latest is kept.
                    val dir = (app.getExternalFilesDir(null) ?: app.filesDir)
                        .let { File(it, "crash").apply { if (!exists()) mkdirs() } }
                    File(dir, "crash_last.txt").writeText(content)
                } catch (e: Throwable) {}
                app.reportCrash(content)
            } catch (e: Throwable) {}
            // Runs after the report attempt, so the default crash handling only starts once the
            // upload has finished or timed out.
            defaultHandler?.uncaughtException(thread, ex)
        }
    }

    private fun appVersion(): String = try {
        // A null versionName or any lookup failure gives "?".
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: Throwable) { "?" }

    /** 用独立 HttpURLConnection 同步回传崩溃堆栈到 /api/crash。
     *  短超时独立线程同步发，失败吞掉。 */
    private fun reportCrash(content: String) {
        try {
            val t = Thread {
                try {
                    val url = URL("https://sitecam.example/api/crash")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 3000
                        readTimeout = 3000
                        doOutput = true
                        setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    }
                    conn.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode makes the request complete and waits for the reply.
                    conn.responseCode
                    conn.disconnect()
                } catch (e: Throwable) {}
            }
            t.start()
            // 最多等 4s 让回传发完
            t.join(4000)
        } catch (e: Throwable) {}
    }

    companion object {
        lateinit var instance: App
            private set
        val db: AppDatabase
            get() = AppDatabase.get(instance)
    }
}
