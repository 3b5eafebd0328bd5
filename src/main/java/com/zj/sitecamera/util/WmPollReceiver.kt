/*
 * Handles the poll alarm: off the main thread it asks WmSync for a newer team watermark, then
 * posts a notification and broadcasts ACTION_NEW with the revision and name, limited to this
 * package.
 */
package com.zj.sitecamera.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [WmPoll] 的闹钟广播：探测团队水印新版本，有新版本时发通知，
 * 并广播 [WmPoll.ACTION_NEW] 让正在显示的拍照页直接弹确认。
 */
class WmPollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != WmPoll.ACTION_POLL) return
        val app = context.applicationContext
        // goAsync 让网络探测在 onReceive 返回后继续，finish 之前进程不会被回收
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null result means there is nothing new, and the early return still reaches
                // finally.
                val st = WmSync.detect(app) ?: return@launch
                val name = WmSync.defaultName(st)
                WmPoll.notifyNew(app, st.rev, name)
                app.sendBroadcast(
                    Intent(WmPoll.ACTION_NEW).setPackage(app.packageName)
                        .putExtra(WmPoll.EXTRA_REV, st.rev).putExtra(WmPoll.EXTRA_NAME, name)
                )
            } catch (_: Exception) {
            } finally {
                // Runs on every path, including failures the empty catch swallows, so the pending
                // broadcast is always finished.
                pending.finish()
            }
        }
    }
}
