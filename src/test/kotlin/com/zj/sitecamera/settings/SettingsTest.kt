/*
 * Drives the camera app through a Robolectric harness to check the settings reached from the
 * camera's menu and its settings button. Each test starts a fresh Harness inside use. It taps
 * views by id or by visible label. It then checks what the screen or toasts show, and also what
 * landed in Prefs, in PhotoSync records or in launched intents. The update test sets system
 * properties before the harness starts and clears them afterwards. The PIN tests rely on the first
 * two PIN entries setting the admin password and later entries checking it.
 */
package com.zj.sitecamera.settings

import android.content.Intent
import android.provider.Settings
import com.zj.sitecamera.account.logIn
import com.zj.sitecamera.account.text
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.photos.ADMIN
import com.zj.sitecamera.photos.localNames
import com.zj.sitecamera.photos.signIn
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.ui.CameraActivity
import com.zj.sitecamera.ui.GlobalSettingsActivity
import com.zj.sitecamera.ui.SettingsActivity
import com.zj.sitecamera.util.PhotoSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J40-J45: capture settings, font size, about, update, admin PIN and global settings, from the camera screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Out-of-range entries are pulled to the nearest bound: 20 is saved as 50 and 9000 as 5000. An
     * empty entry is rejected and leaves the previous value in place.
     */
    @Test fun captureSettingsClampTheRadius() = Harness.start().use { h ->
        h.logIn()
        h.tap("btnMenu"); h.tap("更多设置"); h.tap("相机设置")
        assertTrue(h.activity is SettingsActivity)
        // The first argument to type names the field by the text it currently shows: 600 here,
        // then the saved 50, then the saved 5000.
        h.tap("本机备用匹配范围"); h.type("600", "20"); h.tap("保存")
        assertEquals(50, Prefs.matchRadius)
        h.view("50 米")
        h.tap("本机备用匹配范围"); h.type("50", "9000"); h.tap("保存")
        assertEquals(5000, Prefs.matchRadius)
        h.tap("本机备用匹配范围"); h.type("5000", ""); h.tap("保存")
        // The empty entry only raises a toast, so Prefs still holds the 5000 from the save before
        // it.
        assertEquals("请输入数字", h.toasts.last())
        assertEquals(5000, Prefs.matchRadius)
    }

    @Test fun saveOriginalAndAskBeforeSaving() = Harness.start().use { h ->
        signIn(ADMIN)
        h.tap("btnMenu"); h.tap("更多设置"); h.tap("相机设置")
        // The two switch taps turn on keeping the original and turn off automatic saving, so each
        // shutter press ends in a confirmation dialog.
        h.tap("保存原图"); h.tap("自动保存")
        h.back(); h.back()
        h.tap("btnShutter")
        // Capture runs asynchronously, so the test waits up to 30 s for the dialog rather than
        // checking at once.
        h.waitUntil(30000) { "保存这张照片？" in h.screen() }
        h.tap("丢弃")
        // Discarding must leave no local file at all, not even the original.
        assertTrue(localNames().isEmpty())
        h.tap("btnShutter")
        h.waitUntil(30000) { "保存这张照片？" in h.screen() }
        h.tap("保存")
        h.waitUntil(30000) { h.toasts.any { it.startsWith("已保存") } }
        // Saving writes one _orig.jpg copy next to the stamped photo. Only the stamped files
        // appear in the sync records, so the original stays on the phone.
        val (orig, stamped) = localNames().partition { it.endsWith("_orig.jpg") }
        assertEquals(1, orig.size)
        assertEquals(stamped, PhotoSync.records(h.activity).map { it.path.substringAfterLast('/') })
    }

    @Test fun fontSizeRecreatesTheScreens() = Harness.start().use { h ->
        val camera = h.activity
        h.tap("btnMenu"); h.tap("更多设置")
        val more = h.activity
        h.tap("字体大小")
        // Seek bar step 7 corresponds to the 150% label checked next.
        h.type("SeekBar", "7")
        h.view("较大（150%）")
        h.tap("确定")
        // Confirming recreates the settings screen, so the test waits for an activity instance
        // other than the one it held.
        h.waitUntil { h.activity !== more }
        assertEquals(1.5f, h.activity.resources.configuration.fontScale)
        h.view("较大（150%）")
        h.back()
        // Going back must land on a recreated camera screen, showing that screens already on the
        // back stack pick up the new scale too.
        h.waitUntil { h.activity is CameraActivity && h.activity !== camera }
        assertEquals(1.5f, h.activity.resources.configuration.fontScale)
    }

    @Test fun aboutShowsVersionAndAuthor() = Harness.start().use { h ->
        h.tap("btnMenu"); h.tap("更多设置"); h.tap("关于巡检相机")
        // Version and author are expected in a single text, joined by a newline.
        h.view("巡检相机 v1.0.0\n作者：张三")
        h.tap("知道了")
    }

    @Test fun updateFoundDownloadedAndInstalled() {
        // The APK offered: made with aapt from a manifest of this package, versionCode 2 (the app is 1).
        val props = mapOf("stub.version.code" to "2", "stub.version.name" to "1.1.0",
            "stub.apk" to javaClass.getResource("/update/sitecamera-1.1.0.apk")!!.path,
            "stub.version.notes" to "①【拍照】1. 修复闪光灯不亮②【同步】- 失败的照片会自动重传，不用再手动去点；" +
                "断网恢复后会自动接着上传剩下的照片；同步页里可以看到每一张照片的状态和失败的原因")
        // The properties are set before Harness.start so the stub server offers a version 2
        // update. The finally block clears them so later tests in the same JVM are not offered it.
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            Harness.start().use { h ->
                h.tap("btnMenu"); h.tap("更多设置"); h.tap("检测更新")
                h.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                // Each heading and each item of the notes must be findable on screen as its own
                // text, so the circled markers, numbering and separators are stripped.
                listOf("拍照", "修复闪光灯不亮", "同步", "失败的照片会自动重传，不用再手动去点", "断网恢复后会自动接着上传剩下的照片").forEach { h.view(it) }
                h.tap("立即更新")
                // First time: installing unknown apps is not allowed yet, so the app sends the user to the switch.
                h.waitUntil(20000) { h.otherApps.isNotEmpty() }
                // The first attempt launches only the system switch for unknown sources, so
                // exactly one outside intent exists at this point.
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, h.otherApps.last().action)
                // The second attempt goes through to the installer, which raises the outside
                // intent count to two.
                h.tap("检测更新"); h.tap("立即更新")
                h.waitUntil(20000) { h.otherApps.size == 2 }
                val install = h.otherApps.last()
                assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
                // The APK reaches the installer through the app's FileProvider authority with the
                // package-archive MIME type.
                assertEquals("com.zj.sitecamera.fileprovider", install.data!!.authority)
                assertEquals("application/vnd.android.package-archive", install.type)
            }
        } finally {
            props.keys.forEach { System.clearProperty(it) }
        }
    }

    @Test fun adminPinSetVerifyAndLockAfterFiveFailures() = Harness.start().use { h ->
        h.tap("btnSettings")
        // With no PIN stored yet, the lock screen asks to set one, and it asks again to confirm
        // before opening global settings.
        assertEquals("设置管理员密码", h.text("tvLockTitle"))
        h.pin("1234")
        assertEquals("再次输入确认", h.text("tvLockTitle"))
        h.pin("1234")
        h.waitUntil { h.activity is GlobalSettingsActivity }
        h.back(); h.tap("btnSettings")
        assertEquals("输入管理员密码", h.text("tvLockTitle"))
        h.pin("1234")
        h.waitUntil { h.activity is GlobalSettingsActivity }
        h.back(); h.tap("btnSettings")
        // Four wrong PINs leave one try, as the message shows.
        repeat(4) { h.pin("9999") }
        assertEquals("密码错误，还可试 1 次", h.text("tvLockErr"))
        h.pin("9999")
        // The fifth failure switches the message to the too-many-errors text and disables the
        // digit keys.
        assertTrue(h.text("tvLockErr").startsWith("错误次数过多，请 0"))
        assertFalse(h.view("1").isEnabled)
    }

    @Test fun globalSettingsCloudAddressAndCrs() = Harness.start().use { h ->
        h.tap("btnSettings"); h.pin("1234"); h.pin("1234")
        h.waitUntil { h.activity is GlobalSettingsActivity }
        val server = h.server.baseUrl
        fun save(url: String) { h.tap("云端地址设置"); h.type("https://camera.example", url); h.tap("保存") }
        // A scheme other than http or https is refused before anything is stored.
        save("ftp://camera.example")
        assertEquals("地址要以 http(s):// 开头", h.toasts.last())
        save("http://192.168.1.10:8899")
        // A private-network address is refused too, so Prefs.cloudUrl keeps the harness server's
        // address.
        assertTrue(h.toasts.last().startsWith("内网地址已停用"))
        assertEquals(server, Prefs.cloudUrl)
        save("")
        assertEquals("已恢复默认地址", h.toasts.last())
        // An empty entry restores the default, which is stored as an empty string.
        assertEquals("", Prefs.cloudUrl)
        save("$server/")
        assertEquals("云端地址已更新", h.toasts.last())
        // The trailing slash is dropped before saving, so the stored address equals the server's
        // base URL.
        assertEquals(server, Prefs.cloudUrl)
        h.tap("坐标系选择"); h.tap("GCJ02")
        h.view("GCJ02")
        assertEquals("GCJ02", Prefs.crs)
    }

    /**
     * Each character is tapped as the key labelled with it, so "1234" is four taps.
     */
    private fun Harness.pin(digits: String) = digits.forEach { tap(it.toString()) }
}
