/*
 * Remembers the scale read in attachBaseContext, then compares it with the stored value on each
 * resume and recreates the page when they differ.
 */
package com.zj.sitecamera.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.zj.sitecamera.data.Prefs

/**
 * 页面基类：统一应用"界面文字大小"。
 * 在 Context 层把 Configuration.fontScale 覆写成 Prefs.fontScale，整页 UI 跟着变大变小。
 */
abstract class BaseActivity : AppCompatActivity() {

    private var appliedFontScale: Float = 1.0f
    var recreatingForFont = false
        private set

    override fun attachBaseContext(newBase: Context) {
        // If reading Prefs fails, the scale falls back to 1, the unscaled size.
        appliedFontScale = try { Prefs.fontScale } catch (_: Exception) { 1f }
        val ctx = if (appliedFontScale != 1f) {
            val cfg = Configuration(newBase.resources.configuration).apply { fontScale = appliedFontScale }
            newBase.createConfigurationContext(cfg)
        } else newBase
        super.attachBaseContext(ctx)
    }

    override fun onResume() {
        super.onResume()
        // fontScale 变了：重建本页让新字号生效
        val cur = try { Prefs.fontScale } catch (_: Exception) { 1f }
        // recreate runs attachBaseContext again, which stores cur, so a change from 1.0 to 1.2
        // recreates the page once.
        if (cur != appliedFontScale) { recreatingForFont = true; recreate() }
    }
}
