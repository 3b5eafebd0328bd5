/*
 * Admin PIN screen that either enrols a 4-digit password in two matching passes or checks one
 * against AdminAuth, then opens GlobalSettingsActivity. Digits collect in input and show as filled
 * dots. A full entry calls handleComplete after a short delay, which branches on setupMode and
 * setupStage or on the verify result. Lock-out follows AdminAuth.lockedRemainMs: a CountDownTimer
 * keeps the keys disabled, and when it ends it asks AdminAuth again, so the stored lock time
 * decides when input reopens, not the timer. applyMode must run after buildDots and buildKeypad,
 * because it updates the views those methods create.
 */
package com.zj.sitecamera.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zj.sitecamera.databinding.ActivityLockBinding
import com.zj.sitecamera.util.AdminAuth

/**
 * 页级锁：管理员 4 位数字密码。
 *
 * 两种模式（由 [AdminAuth.isSet] 决定）：
 *  - 设置模式（首次使用）：连续输入两次 4 位密码 → 保存 → 进入全局设置（GlobalSettingsActivity）。
 *  - 验证模式：输入密码校验；Wrong 清空+显示剩余次数；Locked 倒计时结束后可重新输入；Ok 进入全局设置。
 *
 * 自绘数字键盘（12 格：1-9 / 空 / 0 / 删除）+ 4 个密码小点。密码遗忘需清除 App 数据。
 */
class LockActivity : BaseActivity() {

    private lateinit var binding: ActivityLockBinding

    /**
     * Set from AdminAuth.isSet in applyMode; while true, lock-out checks are skipped in both
     * applyMode and onKey.
     */
    private var setupMode = false
    private var setupStage = 1            // 1=首次输入, 2=再次确认
    /**
     * Holds the stage-1 PIN until stage 2 compares against it; cleared on mismatch.
     */
    private var firstEntry = ""
    private val input = StringBuilder()   // 当前正在输入的密码（≤4 位）

    private val dots = mutableListOf<ImageView>()
    private val keyViews = mutableListOf<TextView>()
    /**
     * Only one countdown runs at a time: startLockCountdown cancels the previous timer before
     * replacing it.
     */
    private var lockTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)

        findViewById<TextView>(com.zj.sitecamera.R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(com.zj.sitecamera.R.id.tvNavTitle).text = "管理员验证"

        buildDots()
        buildKeypad()
        applyMode()
    }

    /**
     * Resets entry state for whichever mode AdminAuth now implies. Keys stay disabled only when
     * verifying while a lock is still running; for example, remain = 90000 ms starts a countdown
     * that shows 01:30.
     */
    private fun applyMode() {
        setupMode = !AdminAuth.isSet()
        setupStage = 1
        input.clear()
        updateDots()
        if (setupMode) {
            binding.tvLockTitle.text = "设置管理员密码"
            binding.tvLockSub.text = "首次使用：设置 4 位数字密码，之后进入全局设置需验证"
            binding.tvLockErr.text = "请牢记密码，忘记后需清除 App 数据重设"
        } else {
            binding.tvLockTitle.text = "输入管理员密码"
            binding.tvLockSub.text = "进入全局设置：成员 / 站点 / 相册 / 云端地址 / 坐标系"
            binding.tvLockErr.text = "连续错误 5 次将锁定 5 分钟"
        }
        val remain = AdminAuth.lockedRemainMs()
        if (remain > 0 && !setupMode) startLockCountdown(remain) else setKeysEnabled(true)
    }

    // —— 密码小点 ——
    private fun buildDots() {
        binding.dotRow.removeAllViews()
        dots.clear()
        // Each dot is 11dp square and gets half the 13dp gap on each side; at density 2 that is
        // 22px dots with 13px margins, so neighbouring dots sit 26px apart.
        val gap = (13 * resources.displayMetrics.density).toInt()
        for (i in 0 until 4) {
            val v = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (11 * resources.displayMetrics.density).toInt(),
                    (11 * resources.displayMetrics.density).toInt(),
                ).apply { marginStart = gap / 2; marginEnd = gap / 2 }
                setBackgroundResource(com.zj.sitecamera.R.drawable.bg_dot)
            }
            binding.dotRow.addView(v)
            dots.add(v)
        }
    }

    private fun updateDots() {
        // Fills the first input.length dots, so three digits light dots 0 to 2.
        dots.forEachIndexed { i, v ->
            v.setBackgroundResource(
                if (i < input.length) com.zj.sitecamera.R.drawable.bg_dot_on
                else com.zj.sitecamera.R.drawable.bg_dot
            )
        }
    }

    // —— 数字键盘（3×4 Grid）——
    private fun buildKeypad() {
        binding.keypad.removeAllViews()
        keyViews.clear()
        val density = resources.displayMetrics.density
        val gap = (9 * density).toInt()
        val keyH = (50 * density).toInt()
        // The order fixes positions: index 9 is a blank spacer with no listener, and index 11 is
        // the delete key, which gets its listener after the loop.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "del")
        for (label in keys) {
            val tv = TextView(this).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    // Zero width plus column weight 1 spreads the available width evenly across
                    // the columns.
                    width = 0
                    height = keyH
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
                    setMargins(gap / 2, gap / 2, gap / 2, gap / 2)
                }
                gravity = Gravity.CENTER
                if (label != "") {
                    if (label == "del") {
                        text = "删除"
                        textSize = 13f
                        setTextColor(ContextCompat.getColor(context, com.zj.sitecamera.R.color.sub))
                    } else {
                        text = label
                        textSize = 18f
                        setTextColor(ContextCompat.getColor(context, com.zj.sitecamera.R.color.ink))
                        setBackgroundResource(com.zj.sitecamera.R.drawable.bg_key)
                        elevation = 1.5f * density
                        setOnClickListener { onKey(label) }
                    }
                }
            }
            binding.keypad.addView(tv)
            keyViews.add(tv)
        }
        // del 键独立处理
        keyViews.getOrNull(11)?.setOnClickListener { onDelete() }
        keyViews.getOrNull(11)?.isClickable = true
    }

    private fun setKeysEnabled(enabled: Boolean) {
        // This also disables the blank and delete keys; alpha 0.4 dims them all to show the locked
        // state.
        for (v in keyViews) { v.isEnabled = enabled; v.alpha = if (enabled) 1f else 0.4f }
    }

    private fun onKey(d: String) {
        // Rechecks the stored lock directly instead of relying on key state; setup mode ignores
        // locks.
        if (AdminAuth.lockedRemainMs() > 0 && !setupMode) return
        if (input.length >= 4) return
        input.append(d)
        updateDots()
        // The 90 ms delay lets the fourth dot draw before the entry is judged and cleared.
        if (input.length == 4) binding.root.postDelayed({ handleComplete() }, 90)
    }

    private fun onDelete() {
        if (input.isNotEmpty()) { input.deleteCharAt(input.length - 1); updateDots() }
    }

    /**
     * In setup mode, stage 1 stores the entry and stage 2 compares it; in verify mode,
     * AdminAuth.verify decides. Every path except success clears input, so the dots empty again.
     */
    private fun handleComplete() {
        val entered = input.toString()
        if (setupMode) {
            if (setupStage == 1) {
                firstEntry = entered
                setupStage = 2
                input.clear(); updateDots()
                binding.tvLockTitle.text = "再次输入确认"
                binding.tvLockErr.text = "两次输入需一致"
                return
            }
            // A match saves through AdminAuth and leaves; a mismatch restarts at stage 1 with
            // firstEntry discarded.
            if (entered == firstEntry) {
                AdminAuth.setPassword(entered)
                binding.tvLockErr.setTextColor(ContextCompat.getColor(this, com.zj.sitecamera.R.color.green))
                binding.tvLockErr.text = "密码已设置"
                android.widget.Toast.makeText(this, "管理员密码已设置", android.widget.Toast.LENGTH_SHORT).show()
                openGlobal()
            } else {
                setupStage = 1
                firstEntry = ""
                input.clear(); updateDots()
                binding.tvLockTitle.text = "设置管理员密码"
                binding.tvLockErr.text = "两次输入不一致，请重新设置"
                binding.tvLockErr.setTextColor(ContextCompat.getColor(this, com.zj.sitecamera.R.color.red))
            }
        } else {
            when (val r = AdminAuth.verify(entered)) {
                is AdminAuth.Result.Ok -> openGlobal()
                is AdminAuth.Result.Wrong -> {
                    input.clear(); updateDots()
                    binding.tvLockErr.setTextColor(ContextCompat.getColor(this, com.zj.sitecamera.R.color.red))
                    binding.tvLockErr.text = "密码错误，还可试 ${r.remain} 次"
                }
                is AdminAuth.Result.Locked -> {
                    input.clear(); updateDots()
                    binding.tvLockErr.setTextColor(ContextCompat.getColor(this, com.zj.sitecamera.R.color.red))
                    // untilMs is an absolute time, so subtracting now gives the span left; for
                    // example, 300000 ms left starts at 05:00.
                    startLockCountdown(r.untilMs - System.currentTimeMillis())
                }
            }
        }
    }

    // —— 锁定倒计时 ——
    private fun startLockCountdown(remainMs: Long) {
        setKeysEnabled(false)
        lockTimer?.cancel()
        // Negative spans are clamped to 0, so the timer finishes at once and refreshLockState
        // re-reads the lock; ticks come every 1000 ms.
        lockTimer = object : CountDownTimer(remainMs.coerceAtLeast(0), 1000) {
            override fun onTick(ms: Long) {
                // Whole seconds left are split into minutes and seconds; for example, 125000 ms
                // gives 125, shown as 02:05.
                val total = (ms / 1000).toInt()
                binding.tvLockErr.setTextColor(ContextCompat.getColor(this@LockActivity, com.zj.sitecamera.R.color.red))
                binding.tvLockErr.text = String.format("错误次数过多，请 %02d:%02d 后重试", total / 60, total % 60)
            }
            override fun onFinish() { refreshLockState() }
        }.start()
    }

    /**
     * If AdminAuth still reports time left (for example, the timer ended slightly early), a new
     * countdown starts; otherwise the keys reopen with a grey hint.
     */
    private fun refreshLockState() {
        val remain = AdminAuth.lockedRemainMs()
        if (remain > 0) { startLockCountdown(remain); return }
        setKeysEnabled(true)
        binding.tvLockErr.setTextColor(ContextCompat.getColor(this, com.zj.sitecamera.R.color.lock_grey))
        binding.tvLockErr.text = "可重新输入"
    }

    override fun onResume() {
        super.onResume()
        // 验证模式下刷新锁定状态（仅在锁定中，否则留着提示或剩余次数）
        if (!setupMode && AdminAuth.lockedRemainMs() > 0) refreshLockState()
    }

    private fun openGlobal() {
        // Keys are disabled so no more digits arrive during the 220 ms delay; finish removes this
        // screen, so Back from settings does not return here.
        setKeysEnabled(false)
        binding.root.postDelayed({
            startActivity(Intent(this, GlobalSettingsActivity::class.java))
            finish()
        }, 220)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so its callbacks do not update views of a destroyed activity.
        lockTimer?.cancel()
    }
}
