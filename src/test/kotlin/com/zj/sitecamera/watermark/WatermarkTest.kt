/*
 * Robolectric tests that drive the camera screen through Harness, the way a user would, against
 * the in-process team server. Each test logs in through ApiClient, which puts the token and role
 * in Prefs; later ApiClient calls here pass Prefs.token. It then taps through the watermark sheet
 * and editor by visible text. Results are checked in TemplateStore, Prefs, toasts, the server's
 * watermark record, or pixels of the newest saved photo. The admin must log in before any server
 * call. becomeMember swaps identity in the middle of a test, so the screens still open are then
 * seen as the member.
 */
package com.zj.sitecamera.watermark

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zj.sitecamera.App
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.ui.CameraActivity
import com.zj.sitecamera.ui.WatermarkStyleSheet
import com.zj.sitecamera.util.PhotoStore
import com.zj.sitecamera.util.PhotoSync
import com.zj.sitecamera.util.TemplateStore
import com.zj.sitecamera.util.WatermarkUtil
import com.zj.sitecamera.util.WmPoll
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Watermark templates, the editor, the team logo and site logos, run from the camera screen against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class WatermarkTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sites saved by an earlier test would otherwise still be matched by location, and the weather
     * cache is renewed so it is never stale when a test begins.
     */
    @Before fun freshStart() {
        runBlocking { App.db.locationDao().clear() }
        weatherCached()
    }

    /** A fresh weather cache for the test spot keeps WeatherUtil off its public host. */
    private fun weatherCached() { Prefs.weatherAt = System.currentTimeMillis(); Prefs.weatherLat = 30.2; Prefs.weatherLng = 120.1 }

    private fun login(phone: String, password: String) = runBlocking {
        val r = ApiClient.login(phone, password)
        Prefs.token = r.token; Prefs.userRole = r.role; Prefs.userName = r.name; Prefs.userPhone = phone
    }

    private fun admin() = login(TeamServer.DEFAULT_ADMIN_PHONE, TeamServer.DEFAULT_ADMIN_PASSWORD)

    /** The admin adds a member; from here on the phone is the member's own (none of the admin's settings). */
    private fun becomeMember(h: Harness) {
        // This runs while the admin's token is still in Prefs, so it comes before the preferences
        // are wiped; getOrThrow stops the test here if the server refuses.
        runBlocking { ApiClient.createMember("13900000001", "张三", "member123", "member", "").getOrThrow() }
        app.getSharedPreferences("wm_templates", 0).edit().clear().commit()
        // Clearing these preferences also drops the cloud address, so it is put back with this
        // harness's server URL; otherwise the member login would not reach the same server.
        app.getSharedPreferences("site_camera_prefs", 0).edit().clear().putString("cloud_url", h.server.baseUrl).commit()
        // The clear above also removed the weather cache, so it is seeded again.
        weatherCached()
        login("13900000001", "member123")
    }

    private fun openSheet(h: Harness) { h.tap("btnMenu"); h.tap("水印") }

    /**
     * A 40×40 opaque square of one colour, used as a logo picture.
     */
    private fun solidPng(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The colour at the centre of the logo drawn on the newest saved photo (its side is the width × size / 1000). */
    private fun logoPixel(size: Int): Int {
        // PhotoSync.records lists photos oldest first, so last() is the shot just taken.
        val bmp = PhotoStore.openByRelPath(app, PhotoSync.records(app).last().path)!!.use { BitmapFactory.decodeStream(it) }
        // For a photo 1000 px wide and size 120: side = 120 and margin = 42. The sampled point is
        // then x = 1000 − 42 − 60 = 898, y = 42 + 60 = 102, the centre of the top-right logo.
        val side = bmp.width * size / 1000
        val margin = (side * 0.35f).toInt()
        return bmp.getPixel(bmp.width - margin - side / 2, margin + side / 2)
    }

    private fun shoot(h: Harness) {
        val before = PhotoSync.records(app).size
        h.tap("btnShutter")
        // The new record can appear only after the capture and save finish on other threads, so
        // this polls for up to 10 s instead of settling.
        h.waitUntil(10_000) { PhotoSync.records(app).size > before }
    }

    @Test fun builtInTemplatePickedThePreviewFollowsAndTheSheetReopens() = Harness.start().use { h ->
        admin()
        openSheet(h)
        // With no choice made yet, the classic template is the one ticked.
        assertTrue(h.screen().contains("✓ 经典水印"))
        h.tap("工程记录")
        assertEquals("t_record", TemplateStore.selectedId(app))
        assertTrue(h.toasts.contains("水印模板：工程记录"))
        val binding = (h.activity as CameraActivity).binding
        assertEquals(View.VISIBLE, binding.wmPreviewImg.visibility)
        // For a non-classic template the text preview is hidden and a rendered image is shown
        // instead.
        assertEquals(View.GONE, binding.watermarkPreview.visibility)
        h.tap("经典水印")
        assertEquals(View.VISIBLE, binding.watermarkPreview.visibility)
        assertTrue(binding.watermarkPreview.text.endsWith("位置名称：未分类"))
        // The selected card opens the editor; coming back reopens the sheet.
        h.tap("编辑")
        assertTrue(h.screen().contains("修改团队水印"))
        h.tap("btnNavBack")
        assertTrue(h.screen().contains("下发配置到全团队"))
        // The flag is reset once the sheet has been reopened, so later resumes leave it closed.
        assertFalse(WatermarkStyleSheet.reopenOnResume)
    }

    @Test fun personalTemplateAddedEditedAndDeleted() = Harness.start().use { h ->
        admin()
        openSheet(h)
        h.tap("我的水印")
        h.tap("新增水印")
        h.type("我的水印", "巡检A")
        h.tap("海拔")
        h.tap("主题"); h.tap("工程记录")
        h.tap("时间"); h.tap("年-月-日 时:分")
        h.tap("字体颜色"); h.tap("米黄")
        h.tap("背景色"); h.tap("紫色")
        // type on a SeekBar drags the slider to 40.
        h.tap("背景透明度"); h.type("SeekBar", "40"); h.tap("确定")
        h.tap("水印整体大小"); h.type("SeekBar", "70"); h.tap("确定")
        h.tap("坐标系"); h.tap("GCJ02")
        h.tap("地址"); h.tap("只到「市+区/县」")
        h.tap("完成")
        assertTrue(h.toasts.contains("已保存并启用「巡检A」"))
        val t = TemplateStore.mineTemplates(app).single()
        assertEquals(t.id, TemplateStore.selectedId(app))
        assertEquals(listOf("巡检A", "record", "ymdhm", "#FFE082", "#6B2FB3", 40, 120),
            listOf(t.name, t.style, t.timeFmt, t.fontColor, t.bgColor, t.bgAlpha, t.textScale))
        // Compared as a set, so the order of fields does not matter; 海拔 tapped above added alt.
        assertEquals(setOf("latlng", "address", "weather", "alt"), t.fields.toSet())
        assertEquals("GCJ02" to "city,dist", Prefs.crs to Prefs.addrLevels)
        // Back on the camera screen the sheet is open again; the personal template is deleted with a long press.
        h.tap("我的水印")
        h.longPress("✓ 巡检A")
        h.tap("删除")
        assertTrue(TemplateStore.mineTemplates(app).isEmpty())
        // Deleting the template in use makes the selection fall back to the classic one.
        assertEquals("t_classic", TemplateStore.selectedId(app))
    }

    @Test fun adminPushesTemplatesAndTheMemberIsOffered() = Harness.start().use { h ->
        admin()
        openSheet(h)
        h.tap("大时钟·白")
        h.tap("下发配置到全团队")
        h.waitUntil { h.toasts.any { it.startsWith("已下发配置（版本") } }
        // The revision is read only after the push toast, so it is the one the server accepted.
        val rev = Prefs.wmRev
        h.tap("编辑")
        // The member takes over while the editor is open; going back lands on the member's camera
        // screen, which offers the pushed template.
        becomeMember(h)
        h.tap("btnNavBack")
        h.waitUntil { h.screen().contains("管理员下发了「大时钟·白」（版本 $rev）") }
        h.tap("立即更新")
        assertEquals(rev, Prefs.wmRev)
        assertEquals("t_clock2" to "clock2", TemplateStore.selectedId(app) to Prefs.wmStyle)
    }

    @Test fun adminTurnsTheTeamLogoOnAndTheMembersPhotoCarriesIt() = Harness.start().use { h ->
        // A red picture in the admin's gallery.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "logo.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(solidPng(0xFFFF0000.toInt())) }
        admin()
        openSheet(h)
        h.tap("编辑")
        h.tap("LOGO 图片")
        // The editor's picker is answered with the newest media-store picture, the red PNG
        // inserted above. The server is polled until it holds that logo, re-encoded as a JPEG data
        // URL.
        h.waitUntil { runBlocking { ApiClient.fetchWatermark().getOrThrow().logo.startsWith("data:image/jpeg;base64,") } }
        h.tap("LOGO 不透明度"); h.tap("恢复 100%")
        h.tap("LOGO 大小"); h.type("SeekBar", "96"); h.tap("确定")
        h.tap("显示 LOGO")
        // The switch is turned off and on again, and each state is awaited on the server before
        // the next tap.
        h.waitUntil { runBlocking { !ApiClient.fetchWatermark().getOrThrow().on } }
        h.tap("显示 LOGO")
        h.waitUntil { runBlocking { ApiClient.fetchWatermark().getOrThrow().let { it.on && it.size == 120 && it.alpha == 100 } } }
        assertTrue(h.screen().contains("已设置"))
        // The member's camera screen comes to the front, fetches the team logo and draws it on the photo.
        becomeMember(h)
        h.tap("btnNavBack")
        // The first back leaves the editor; this second one closes the sheet so the camera screen
        // is in front.
        h.back()
        h.waitUntil { Prefs.teamLogo.isNotBlank() && Prefs.logoOn }
        shoot(h)
        val p = logoPixel(120)
        // On failure the message is the pixel in hex; red must be high and blue low.
        assertTrue(Integer.toHexString(p), android.graphics.Color.red(p) > 200 && android.graphics.Color.blue(p) < 80)
    }

    @Test fun siteLogoIsDrawnOnPhotosTakenAtThatSite() = Harness.start().use { h ->
        admin()
        // The team's back office: a yellow logo for site S1, a red team logo.
        val yellow = "data:image/png;base64," + Base64.encodeToString(solidPng(0xFFFFFF00.toInt()), Base64.NO_WRAP)
        val red = "data:image/png;base64," + Base64.encodeToString(solidPng(0xFFFF0000.toInt()), Base64.NO_WRAP)
        // The first post returns a reference to the yellow picture, which the site S1 created
        // below points to. The second post makes red the shown team logo.
        val ref = JSONObject(ApiClient.post("/api/watermark", JSONObject().put("logo", yellow), Prefs.token)).getString("ref")
        ApiClient.post("/api/watermark", JSONObject().put("logo", red).put("logo_size", 120).put("logo_on", true), Prefs.token)
        ApiClient.post("/api/locations", JSONObject().put("id", "S1").put("name", "北站").put("lng", 120.1).put("lat", 30.2)
            .put("radius", 300).put("logo", "$ref:100:120"), Prefs.token)
        // Sending the new-watermark broadcast makes the app fetch now instead of waiting for its
        // next poll.
        app.sendBroadcast(Intent(WmPoll.ACTION_NEW).setPackage(app.packageName))
        h.waitUntil { Prefs.teamLogo == red }
        h.tap("btnShutter")
        h.tap("立即同步")
        // 0.0005° of latitude is about 55 m, so the fix lies inside S1's 300 m radius.
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = 30.2005; longitude = 120.1; accuracy = 5f; time = System.currentTimeMillis() })
        h.waitUntil { (h.activity as CameraActivity).selected?.code == "S1" && com.zj.sitecamera.util.LogoStore.resolve("S1") != null }
        shoot(h)
        val p = logoPixel(120)
        // Red and green high with blue low is yellow, so the site logo is drawn in place of the
        // red team logo.
        assertTrue(Integer.toHexString(p), android.graphics.Color.red(p) > 200 && android.graphics.Color.green(p) > 200 && android.graphics.Color.blue(p) < 80)
    }

    /** The custom colour wheel keeps the transparency dragged on its bar, and 确定 hands that colour on. */
    @Test fun customColourKeepsItsTransparency() = Harness.start().use { h ->
        admin()
        openSheet(h)
        h.tap("我的水印"); h.tap("新增水印")
        h.tap("字体颜色"); h.tap("自定义颜色（取色盘）…")
        val label = h.view("透明度"); val picker = label.parent as ViewGroup
        // Only an ACTION_DOWN at the view's centre is sent; the picker must act on the press
        // alone.
        fun touch(v: View) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f, 0))
        // The transparency bar is the child just after its label; the centre of the bar is half
        // alpha, 0x80.
        touch(picker.getChildAt(picker.indexOfChild(label) + 1))   // half way along the transparency bar
        assertTrue(h.screen().contains("#80FFFFFF"))
        // Child 0 is the wheel, and its centre is the 确定 button.
        touch(picker.getChildAt(0))   // 确定 in the wheel's centre
        h.tap("完成")
        assertEquals("#80FFFFFF", TemplateStore.mineTemplates(app).single().fontColor)
    }

    /** The record block is at least as wide as its title, so a long title over a single time row is drawn whole. */
    @Test fun recordBlockFitsALongTitle() {
        val info = WatermarkUtil.WmInfo("10:00", "2026/12/17", "星期四", "2026.12.17 10:00", "", null, null, null, "WGS84",
            null, null, null, null, null)
        // A width of 1080, no fields and only the record style vary with the title, so any
        // difference in width comes from the title alone.
        fun width(title: String) = WatermarkUtil.renderBlock(1080, emptyList(), info, "", "", 80, "record", title).width
        assertTrue(width("城固县阳春镇高压线路巡检工程第三标段记录") > width("工程记录"))
    }
}
