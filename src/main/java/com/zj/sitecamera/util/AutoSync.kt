/*
 * Uploads queued photos in the background without user action. install registers a default-network
 * callback that forces a run and starts a loop that calls kick 3s after start and then every 30s.
 * kick checks the setting, login token and queue, applies the backoff gap unless forced, takes the
 * busy flag, and runs PhotoSync.flush on the IO dispatcher. Each outcome updates failStreak and
 * lastTryAt, which gapMs reads for the next call, and results that reached a conclusion are passed
 * to the registered listeners.
 */
package com.zj.sitecamera.util

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.zj.sitecamera.data.Prefs
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 拍完自动续传的总控。
 *
 *   1、开关受 [Prefs.photoAutoSync] 控制；未登录（token 为空）或队列为空时不起流水。
 *   2、同一时刻只跑一条流水：这里的忙碌锁避免平白起一堆空协程；连续失败按指数回退放慢节奏，
 *      不会无限重试打网络。
 *   3、**常驻心跳**：[install] 后进程存活期内每 30s 调一次 [kick]，有待传照片就继续传。
 *   4、[notifyResult] 把每轮有结论的结果广播给监听者，不只写日志。
 *
 * 触发入口：[install]（网络恢复回调 + 常驻心跳）以及外部调用 [kick]。
 */
object AutoSync {
    private const val TAG = "SiteCameraAutoSync"

    /** 一次正常运行的最小间隔：网络被回报「刚恢复」仍可能抖动多次，15s 内只放行第一棒。 */
    private const val MIN_GAP_MS = 15_000L

    /** 连续失败的退避上限（15s → 30s → 1m → 2m，封顶 5m）。 */
    private const val BACKOFF_MAX_MS = 300_000L

    /** 常驻续传心跳：进程存活期内每 30s 巡检一次待传队列。 */
    private const val TICK_MS = 30_000L

    /** 自动同步自己的协程作用域，活到进程结束。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 全局互斥：同一时刻只起一条流水。 */
    private val busy = AtomicBoolean(false)

    /** 连续失败次数，用于拉长下一棒的退避间隔；一次成功即清零。 */
    @Volatile private var failStreak = 0

    /** 最近一次放行的时间戳，配合 [gapMs] 抑制联网抖动带来的连环触发。 */
    @Volatile private var lastTryAt = 0L

    /**
     * Set by the first install call; later calls return at once, so the callback and the loop are
     * not added twice.
     */
    @Volatile private var installed = false

    /** 每轮续传结论的监听者（弹 Toast 等）；进程级别，不随 Activity 销毁。 */
    private val listeners = CopyOnWriteArrayList<(PhotoSync.SyncResult) -> Unit>()

    /**
     * A listener already in the list, by equals, is not added again, so it is not called twice for
     * one result.
     */
    fun addResultListener(l: (PhotoSync.SyncResult) -> Unit) { if (l !in listeners) listeners.add(l) }

    fun removeResultListener(l: (PhotoSync.SyncResult) -> Unit) { listeners.remove(l) }

    /**
     * 挂上「网络可用」回调，并启动常驻心跳。整个 App 只需调用一次（幂等）。
     *
     * 默认网络转为可用时立刻强制续传。注册回调抛错时这里兜底吞掉并记日志，回退完全靠下面的常驻心跳。
     *
     * **常驻心跳**：启动 3s 后先跑一次 [kick]，之后每 [TICK_MS] 再执行一次。
     */
    fun install(app: Application) {
        if (installed) return
        installed = true
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.e(TAG, "网络可用 → 立即续传")
                    failStreak = 0          // 换网/恢复联网：上次的失败与退避对新网络不作数
                    lastTryAt = 0L
                    // Both fields were just reset, and force skips the gap check anyway, so only
                    // the busy flag can stop this run.
                    kick(app, force = true)
                }
            })
        }.onFailure { e -> Log.e(TAG, "注册网络回调失败：${e.javaClass.simpleName}: ${e.message}") }
        // 常驻循环：稍等后先跑一次，再每 TICK_MS 巡检。
        scope.launch {
            delay(3_000)   // 冷启动给连接一点时间稳定
            kick(app)
            // The loop runs until the scope's job is cancelled; each tick goes through kick's
            // normal gap and busy checks.
            while (true) { delay(TICK_MS); kick(app) }
        }
        Log.e(TAG, "自动续传器已启动")
    }

    /** 下一棒间隔：无失败及首次失败为 [MIN_GAP_MS]，之后随连续失败翻倍，封顶 [BACKOFF_MAX_MS]。 */
    private fun gapMs(): Long {
        // The shift grows with the failure count: streak 0 or 1 gives 15000 ms, 2 gives 30000, 3
        // gives 60000, and 4 gives 120000.
        val shift = failStreak.coerceIn(0, 4)            // 1,1,2,4,8 × MIN_GAP(15s)
        return (MIN_GAP_MS shl if (shift == 0) 0 else shift - 1).coerceAtMost(BACKOFF_MAX_MS)
    }

    /**
     * 尝试拉起一轮自动续传；协程在 IO 跑，调用方不会被卡住。
     *
     *   · [force] 为 false（常驻心跳等）：每棒尊重 [gapMs] 退避，连续失败时拉长间隔。
     *   · [force] 为 true（网络恢复回调）：跳过间隔判断，只受忙碌锁限制。
     *
     * 本函数自身不做联网检测；仅当开关打开、登录态在、队列非空时才真正起流水。
     */
    fun kick(ctx: Context, force: Boolean = false) {
        if (!Prefs.photoAutoSync) return
        if (Prefs.token.isBlank()) return
        // 队列空就不惊动任何资源（省空转唤醒）；有待传再往下走时机判断。
        if (PhotoSync.queue(ctx).isEmpty()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastTryAt < gapMs()) return      // 还没到下一棒：continue 模式这里拦，force 模式跳过
        // Only one caller can flip the flag from false to true, so concurrent kicks start at most
        // one flush.
        if (!busy.compareAndSet(false, true)) return         // 已有流水在跑
        // The timestamp is set only after the busy flag is taken, so rejected calls do not push
        // back the next allowed run.
        lastTryAt = now
        scope.launch {
            val result: PhotoSync.SyncResult? = try {
                PhotoSync.flush(ctx, "")
            } catch (e: Throwable) {
                Log.e(TAG, "自动续传异常：${e.javaClass.simpleName}: ${e.message}")
                null
            } finally {
                // Releasing the flag in finally means a throwing flush cannot keep the flag set
                // and block every later run.
                busy.set(false)
            }
            // A null result means flush threw, so failStreak stays the same and no listener is
            // called.
            if (result == null) return@launch
            if (result.ok > 0) {
                failStreak = 0
                Log.e(TAG, "自动续传成功 ${result.ok} 张（剩余待传 ${PhotoSync.queue(ctx).size}）")
            } else if (result.netBlocked) {
                // 网络受阻不算失败、不拉长退避；清掉时间戳，下一棒不受间隔限制。
                lastTryAt = 0L
            } else if (result.failed > 0) {
                // The streak is capped at 4, which is also the highest shift gapMs uses.
                failStreak = (failStreak + 1).coerceAtMost(4)
                Log.e(TAG, "自动续传失败 ${result.failed} 张：${result.error}（下次退避 ${gapMs()}ms）")
            }
            // 有结论才广播：成传 / 失败 / 远端缺失。空跑不广播，免得常驻心跳刷屏。
            if (result.ok > 0 || result.failed > 0 || result.lost > 0) notifyResult(result)
        }
    }

    private fun notifyResult(r: PhotoSync.SyncResult) {
        // Each listener runs inside its own runCatching, so one that throws does not skip the
        // rest. The copy-on-write list lets listeners add or remove themselves during the loop
        // without an error.
        for (l in listeners) runCatching { l(r) }
    }

}
