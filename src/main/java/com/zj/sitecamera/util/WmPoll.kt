/*
 * Schedules an inexact alarm that broadcasts ACTION_POLL to WmPollReceiver every 30 minutes, and
 * posts a notification about a new watermark template that opens CameraActivity when tapped.
 * schedule and notifyNew are separate entry points; notifyNew creates its channel on first use
 * before posting. Both wrap their platform calls in runCatching, so a failure there is dropped
 * without reaching the caller.
 */
package com.zj.sitecamera.util

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.zj.sitecamera.R
import com.zj.sitecamera.ui.CameraActivity

/**
 * 水印下发轮询：以系统闹钟（setInexactRepeating）周期触发 [WmPollReceiver]，
 * 发现新版本时发系统通知。
 */
object WmPoll {
    /** schedule 用的 PendingIntent 请求码 */
    private const val REQ_POLL = 9031
    private const val REQ_NOTIFY = 9032
    private const val NOTI_ID = 9033
    private const val CHANNEL = "wm_push"

    /** 广播 action，PI 指 [WmPollReceiver] 接收 */
    const val ACTION_POLL = "com.zj.sitecamera.WM_POLL"
    const val ACTION_NEW = "com.zj.sitecamera.WM_NEW"
    /** 新版本信息 extra key（rev 长整型 / name 字符串） */
    const val EXTRA_REV = "rev"
    const val EXTRA_NAME = "name"

    /** 现代 SDK（Android 12+）PendingIntent 必须明确可变/不可变 */
    private fun flagImmutable(): Int = PendingIntent.FLAG_IMMUTABLE

    /** 轮询间隔：30 分钟 */
    private const val INTERVAL = 30L * 60 * 1000

    /** 排一次周期闹钟；幂等，重复调会覆盖 */
    fun schedule(context: Context) {
        // Without an alarm service, scheduling is skipped silently.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The same request code and an equal intent give the same PendingIntent, so
        // setInexactRepeating replaces the earlier alarm instead of adding another.
        val pi = PendingIntent.getBroadcast(
            context, REQ_POLL,
            Intent(context, WmPollReceiver::class.java).setAction(ACTION_POLL),
            flagImmutable() or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // 首次在 INTERVAL 之后开始触发，INTERVAL 间隔
        runCatching {
            // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not shift it and
            // it may wake the device; being inexact, firings can drift as the system batches them.
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL,
                pi
            )
        }
    }

    /** 检测到新水印：发通知，点击进入 CameraActivity */
    fun notifyNew(context: Context, rev: Long, name: String) {
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only once; later calls find it and leave the user's settings
            // for it untouched.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "团队水印下发", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            // The fixed request code with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent.
            val pi = PendingIntent.getActivity(
                context, REQ_NOTIFY,
                // 复用已运行的 CameraActivity：派发到 onNewIntent 而不是重建
                Intent(context, CameraActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flagImmutable() or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notif = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_watermark)
                .setContentTitle("收到新的水印模板")
                .setContentText("管理员下发了「$name」（版本 $rev），点击确认是否接收")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Below Android 13 no runtime permission is needed; from 13 on, the notice is dropped
            // without error if POST_NOTIFICATIONS is not granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // A fixed NOTI_ID makes a newer notice replace the previous one instead of
                // stacking.
                NotificationManagerCompat.from(context).notify(NOTI_ID, notif)
            }
        }
    }
}
