/*
 * Drives CameraActivity through Harness taps, simulated GPS fixes and a jumped clock, then checks
 * its text, its toasts, the local PhotoSync records and, through ApiClient, what the team server
 * holds. Shared state lives in Prefs and App.db, so freshStart resets the sites and the weather
 * cache before each test. Most tests call login first, so uploads and admin calls carry a token.
 * Two tests call CameraActivity's helpers directly with fixed inputs.
 */
package com.zj.sitecamera

import android.content.ClipboardManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.LocationEntity
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.ui.CameraActivity
import com.zj.sitecamera.util.PhotoSync
import com.zj.sitecamera.util.TemplateStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The camera home screen, started as the system starts it, against the replacement server and camera. */
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun freshStart() {
        // The site database outlives a test in Robolectric's shared class loader: each test starts without sites.
        runBlocking { App.db.locationDao().clear() }
        // A fresh weather cache for the test spot keeps WeatherUtil off its public host.
        Prefs.weatherAt = System.currentTimeMillis(); Prefs.weatherLat = 30.2; Prefs.weatherLng = 120.1
    }

    /**
     * Logs in as the default admin through ApiClient rather than through the screen, and copies
     * the result into Prefs as the app keeps it; the team path is set by hand to 一队.
     */
    private fun login() = runBlocking {
        val r = ApiClient.login(TeamServer.DEFAULT_ADMIN_PHONE, TeamServer.DEFAULT_ADMIN_PASSWORD)
        Prefs.token = r.token; Prefs.userRole = r.role; Prefs.userName = r.name
        Prefs.userPhone = TeamServer.DEFAULT_ADMIN_PHONE; Prefs.teamPath = "一队"
    }

    private var fixes = 0L

    /** A GPS fix at the spot; each a minute after the last, past the app's update interval. */
    private fun at(h: Harness, lat: Double, lng: Double) {
        // elapsedRealtimeNanos comes from the counter, not the clock: the first fix is at 60 s,
        // the second at 120 s, and so on; settle then lets the activity process the fix.
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = ++fixes * 60_000_000_000L
        })
        h.settle()
    }

    private fun text(h: Harness, id: String) = (h.view(id) as TextView).text.toString()

    private fun cloudPhotos() = runBlocking { ApiClient.fetchPhotos().getOrThrow() }

    /**
     * Two sites about 1.1 km apart in latitude (30.2 against 30.21, same longitude), each with
     * radius 300, so a fix can fall inside one and outside the other.
     */
    private fun addSites() = runBlocking {
        ApiClient.saveLocation("S1", "北站", 120.1, 30.2, "北路1号", 300, "")
        ApiClient.saveLocation("S2", "南站", 120.1, 30.21, "南路2号", 300, "")
    }

    @Test fun shutterSavesQueuesAndUploads() = Harness.start().use { h ->
        login()
        // The site table was cleared in freshStart, so the saved path falls under 未分类.
        h.tap("btnShutter")
        h.waitUntil(60_000) { h.toasts.any { it.startsWith("已保存：Pictures/站点水印相机/未分类/IMG_") } }
        assertEquals(1, PhotoSync.records(app).size)
        // Upload happens in the background: wait until the queue drains and the server lists
        // exactly one photo, after which the record's status reads ok.
        h.waitUntil(60_000) { PhotoSync.queue(app).isEmpty() && cloudPhotos().size == 1 }
        assertEquals("ok", PhotoSync.records(app).single().status)
        // The server's file name must end with the local file name taken after its last slash.
        assertTrue(cloudPhotos().single().file.endsWith(PhotoSync.records(app).single().path.substringAfterLast('/')))
        h.waitUntil { (h.activity as CameraActivity).binding.dotPending.visibility == View.GONE }
    }

    @Test fun markModeNamesTheKeyPhotoAndStarsTheWatermark() = Harness.start().use { h ->
        login()
        // A built-in template limited to the place and mark fields is written to Prefs, so turning
        // on marking shows up in the preview text.
        TemplateStore.BUILTINS[0].copy(fields = listOf("place", "mark")).applyToPrefs()
        h.tap("btnMark")
        assertTrue(text(h, "watermarkPreview").endsWith("⭐ 重点标记"))
        h.tap("btnShutter")
        h.waitUntil(60_000) { h.toasts.any { it.startsWith("已保存（★重点）") } }
        assertTrue(PhotoSync.records(app).single().path.endsWith("_mark.jpg"))
        // The marked flag travels to the server with the upload.
        h.waitUntil(60_000) { cloudPhotos().singleOrNull()?.marked == true }
    }

    @Test fun siteIsPickedBeforeShooting() = Harness.start().use { h ->
        login(); addSites()
        // The first shutter press meets the stale-site prompt; 立即同步 pulls both sites into the
        // local table.
        h.tap("btnShutter")
        h.tap("立即同步")
        // 0.0005° north of 北站 is about 55 m, well inside its 300 m radius, while 南站 is about 1.05
        // km away.
        at(h, 30.2005, 120.1)
        assertEquals("北站 · 55米", text(h, "tvNearby"))
        // Walked to the other site: the shutter asks which site the photo belongs to.
        at(h, 30.2098, 120.1)
        h.tap("btnShutter")
        // The picker still offers 北站 as last used, even though the fix is about 1.09 km from it
        // and about 22 m from 南站.
        h.screen().let { assertTrue(it, it.contains("北站（上次用的）")) }
        h.tap("南站")
        assertEquals("拍摄站点：南站", text(h, "tvPickerTitle"))
        h.tap("btnOk")
        h.waitUntil(60_000) { h.toasts.any { it.startsWith("已保存：Pictures/站点水印相机/南站/") } }
        assertTrue(text(h, "tvNearby").startsWith("南站"))
        // The uploaded photo carries the picked site's code S2.
        h.waitUntil(60_000) { cloudPhotos().singleOrNull()?.code == "S2" }
    }

    @Test fun staleSiteLibraryBlocksTheShutterUntilSynced() = Harness.start().use { h ->
        login(); addSites()
        // The sites exist on the server but not locally, so the shutter shows the update prompt
        // instead of shooting, and no record is created.
        h.tap("btnShutter")
        h.waitUntil { h.screen().contains("站点信息需要更新") }
        assertTrue(h.screen().contains("新增站点 2 处：北站、南站"))
        assertTrue(PhotoSync.records(app).isEmpty())
        h.tap("立即同步")
        // The sync count matches the two sites the server holds.
        h.waitUntil { h.toasts.contains("站点已同步（2 处）") }
        at(h, 30.2005, 120.1)
        assertEquals("北站 · 55米", text(h, "tvNearby"))
        assertEquals(2, runBlocking { App.db.locationDao().count() })
    }

    @Test fun inviteListAndCountdown() = Harness.start().use { h ->
        login()
        // Creates the team node whose name matches the teamPath that login stored.
        runBlocking { ApiClient.saveOrgNode("", "一队", "", 0) }
        h.tap("btnMenu")
        h.tap("邀请码")
        h.waitUntil { h.screen().contains("长期有效") }
        h.tap("设置有效期")
        h.tap("2小时")
        h.waitUntil { h.toasts.contains("已生效：2小时内注册有效") }
        // Less than two full hours remain by the time the text is drawn, so the countdown reads
        // 1小时59分.
        h.waitUntil { h.screen().contains("剩余 1小时59分") }
        val invite = runBlocking { ApiClient.fetchTeamInvites().getOrThrow().single() }
        // The server's remaining time is in milliseconds: 7 200 000 is exactly 2 h, and the lower
        // bound leaves 100 s of test time.
        assertTrue(invite.remainMs in 7_100_000..7_200_000)
    }

    @Test fun drawerAccountShowsWhoIsLoggedIn() = Harness.start().use { h ->
        h.tap("btnMenu")
        // Before login the drawer shows the signed-out texts; after login the menu is opened again
        // to read the refreshed ones.
        assertEquals("未登录", text(h, "tvDrawerName"))
        assertEquals("点击登录或注册", text(h, "tvDrawerHint"))
        login()
        h.tap("btnMenu")
        assertEquals("管理员", text(h, "tvDrawerName"))
        assertEquals("管理员 · " + TeamServer.DEFAULT_ADMIN_PHONE, text(h, "tvDrawerHint"))
        assertEquals("一队", text(h, "tvDrawerTeamName"))
    }

    @Test fun teamWatermarkUpdateIsOfferedToAMember() = Harness.start().use { h ->
        login()
        runBlocking {
            ApiClient.createMember("13900000001", "小王", "abc12345", "member", "").getOrThrow()
            // Pushing templates raises the server revision that the member's poll compares
            // against.
            ApiClient.pushWmTemplates(listOf(TemplateStore.BUILTINS[1]), "t_clock1", "city,dist").getOrThrow()
            val r = ApiClient.login("13900000001", "abc12345")
            // Switches Prefs to the member's token, so from here the screen acts as that member.
            Prefs.token = r.token; Prefs.userRole = r.role
        }
        // The phone lies half an hour: the poll alarm fires, the receiver finds the new revision and the shown screen asks.
        h.lie(30 * 60_000L)
        h.waitUntil { h.screen().contains(Regex("管理员下发了「大时钟·蓝」（版本 \\d+），是否立即更新")) }
        h.tap("立即更新")
        // Accepting applies the pushed template: its id becomes the selected one, its style goes
        // to Prefs and the revision is stored.
        assertEquals("t_clock1", TemplateStore.selectedId(app))
        assertEquals("clock1", Prefs.wmStyle)
        assertTrue(Prefs.wmRev > 0)
        assertEquals(View.VISIBLE, (h.activity as CameraActivity).binding.wmPreviewImg.visibility)
    }

    @Test fun statsTipAndMiniProgramCode() = Harness.start().use { h ->
        h.tap("btnStats")
        // The stats tip shows the server address, and copying puts exactly that string on the
        // clipboard.
        assertTrue(h.screen().contains(h.server.baseUrl))
        h.tap("stTipCopy")
        assertEquals(h.server.baseUrl, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        h.tap("stTipOk")
        h.tap("btnMiniProgram")
        h.tap("mpSaveBtn")
        assertEquals("已保存到相册", h.toasts.last())
    }

    /**
     * Needs no activity: the input order is wide, small, near, and the output is sorted nearest
     * first, with A at about 11 m and B at about 320 m; C at about 100 m lies outside its own 50 m
     * radius.
     */
    @Test fun nearestSiteWithinItsRadiusIsChosen() {
        Prefs.serverRadius = 0; Prefs.matchRadius = 600
        val near = LocationEntity(code = "A", lat = 30.2, lng = 120.1, radius = 100)
        val wide = LocationEntity(code = "B", lat = 30.203, lng = 120.1)           // ~330 m, default 600 m
        val small = LocationEntity(code = "C", lat = 30.201, lng = 120.1, radius = 50) // ~110 m, outside its 50 m
        val got = CameraActivity.nearbySites(30.2001, 120.1, listOf(wide, small, near))
        assertEquals(listOf("A", "B"), got.map { it.first.code })
        Prefs.serverRadius = 200
        assertEquals(listOf("A"), CameraActivity.nearbySites(30.2001, 120.1, listOf(wide, small, near)).map { it.first.code })
    }

    @Test fun distanceAndCountdownWords() = Harness.start().use { h ->
        val a = h.activity as CameraActivity
        // fmtDist rounds below 1000 m to whole metres (55.6 → 56米) and from 1000 m shows
        // kilometres with one decimal (12345 → 12.3公里).
        assertEquals(listOf("56米", "999米", "1.0公里", "12.3公里"), listOf(55.6, 999.4, 1000.0, 12345.0).map { a.fmtDist(it) })
        // durWords takes minutes: 90 → 1小时30分钟, 1440 → 1天, 10080 → 7天.
        assertEquals(listOf("30分钟", "1小时30分钟", "2小时", "1天", "7天"), listOf(30, 90, 120, 1440, 10080).map { a.durWords(it) })
        // inviteCdText takes milliseconds: −1 means no expiry, 0 means expired, 59 999 ms
        // truncates to 0分59秒, and the extra 5 ms disappears from 2天3小时.
        assertEquals(listOf("长期有效", "已过期", "剩余 0分59秒", "剩余 1小时0分", "剩余 2天3小时"),
            listOf(-1L, 0L, 59_999L, 3_600_000L, (2 * 24 + 3) * 3_600_000L + 5).map { a.inviteCdText(it) })
    }
}
