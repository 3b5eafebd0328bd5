/*
 * Tests rules that sit below the UI: ApiClient address checks and base selection, AdminAuth's
 * lockout, Prefs migrations, AddrParser, PhotoSync's offline queue and records, SiteSyncCheck
 * verdicts, and TemplateStore's merge of server templates. Most tests call these singletons
 * directly, with Robolectric supplying the application, its SharedPreferences and its database.
 * State lives in Prefs and the stores, so the order of calls within each test matters.
 * siteSyncVerdicts starts its own TeamServer and, when it finishes, stops the server, closes the
 * AppDatabase singleton and clears it.
 */
package com.zj.sitecamera.rules

import android.content.Context
import com.zj.sitecamera.App
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.api.ApiConfig
import com.zj.sitecamera.data.AppDatabase
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.util.AddrParser
import com.zj.sitecamera.util.AdminAuth
import com.zj.sitecamera.util.PhotoSync
import com.zj.sitecamera.util.SiteSyncCheck
import com.zj.sitecamera.util.TemplateStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The rules in api/, data/ and util/ the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Re-read on each access so it is always the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Private IPv4 ranges and loopback names are LAN, [::1] and public hosts are not; blank means the default address. */
    @Test fun lanAddressesAndServerBases() {
        // Both ends of 172.16–172.31 count as LAN, and a path or port does not change that.
        listOf("http://localhost:8080", "http://127.0.0.1", "http://10.1.2.3/api", "http://192.168.199.88:8899",
            "https://172.16.0.1", "http://172.31.255.1").forEach { assertTrue(it, ApiClient.isLanUrl(it)) }
        // Just outside those ranges is not LAN, and neither is the IPv6 loopback [::1].
        listOf("http://172.32.0.1", "http://172.15.0.1", "http://192.169.0.1", "http://11.0.0.1",
            ApiConfig.BASE_URL, "http://[::1]:8080").forEach { assertFalse(it, ApiClient.isLanUrl(it)) }
        // A blank or space-only address falls back to ApiConfig.BASE_URL alone.
        Prefs.cloudUrl = " "
        assertEquals(listOf(ApiConfig.BASE_URL), ApiClient.bases())
        // Surrounding spaces are trimmed, and a non-LAN address is used as the only base.
        Prefs.cloudUrl = " http://[::1]:8080 "
        assertEquals(listOf("http://[::1]:8080"), ApiClient.bases())
        // Unlike the [::1] case, a LAN address does not come back as given.
        Prefs.cloudUrl = "http://192.168.1.5:8899"
        assertEquals(listOf(""), ApiClient.bases())
    }

    /** Five wrong passwords lock for five minutes, the right one included; a success or a new password resets the count. */
    @Test fun adminPasswordLockout() {
        val ok = AdminAuth.Result.Ok
        AdminAuth.setPassword("abc123")
        // Five tries are allowed, so the first wrong password leaves 4.
        assertEquals(AdminAuth.Result.Wrong(4), AdminAuth.verify("x"))
        // A success resets the count. The four wrong tries that follow give 4, 3, 2, 1, and the
        // fifth locks.
        assertEquals(ok, AdminAuth.verify("abc123"))
        (4 downTo 1).forEach { assertEquals(AdminAuth.Result.Wrong(it), AdminAuth.verify("x")) }
        assertTrue(AdminAuth.verify("x") is AdminAuth.Result.Locked)
        // A window from 290 s to 300 s lets up to ten seconds pass during the test.
        assertTrue(AdminAuth.lockedRemainMs() in 290_000..300_000)
        // While locked, even the right password is refused.
        assertTrue(AdminAuth.verify("abc123") is AdminAuth.Result.Locked)
        // Moving the lock end into the past ends the lock, and counting restarts at 4.
        Prefs.adminLockUntil = System.currentTimeMillis() - 1 // the five minutes are over
        assertEquals(AdminAuth.Result.Wrong(4), AdminAuth.verify("y"))
        assertEquals(ok, AdminAuth.verify("abc123"))
        // A new password resets the count, and the old password becomes wrong.
        AdminAuth.setPassword("new456")
        assertEquals(AdminAuth.Result.Wrong(4), AdminAuth.verify("abc123"))
        assertEquals(ok, AdminAuth.verify("new456"))
    }

    /** Each migration rewrites only the old value, once; other stored choices stay. */
    @Test fun prefsMigrations() {
        // Writes the raw preference file by name so the old values are stored exactly as before
        // any migration.
        val sp = app.getSharedPreferences("site_camera_prefs", Context.MODE_PRIVATE)
        // All three migrations run together on every call.
        fun migrate() { Prefs.migrateLocInterval5s(); Prefs.migrateAddrLevelsCityDist(); Prefs.migrateSyncNetDefaultAny() }
        // Old state: a 2-second interval, three address levels, and no network mode stored at all.
        sp.edit().clear().putInt("loc_interval_sec", 2).putString("addr_levels", "city,dist,town").commit()
        migrate()
        // Each old value is rewritten: 2 becomes 5, the levels become city,dist, and the missing
        // mode becomes any.
        assertEquals(Triple(5, "city,dist", "any"), Triple(Prefs.locIntervalSec, Prefs.addrLevels, sp.getString("sync_net_mode", null)))
        // The same values set again through Prefs survive a second run, so a migration does not
        // reapply.
        Prefs.locIntervalSec = 2; Prefs.addrLevels = "city,dist,town"; Prefs.syncNetMode = "wifi"
        migrate()
        assertEquals(Triple(2, "city,dist,town", "wifi"), Triple(Prefs.locIntervalSec, Prefs.addrLevels, Prefs.syncNetMode))
        // Values that were never the old defaults are left alone.
        sp.edit().clear().putInt("loc_interval_sec", 10).putString("addr_levels", "prov,city").putString("sync_net_mode", "mobile").commit()
        migrate()
        assertEquals(Triple(10, "prov,city", "mobile"), Triple(Prefs.locIntervalSec, Prefs.addrLevels, Prefs.syncNetMode))
    }

    /** An address splits into its levels (names stop at another level's suffix) and joins back in the order asked. */
    @Test fun addressParseAndCompose() {
        // The leading 中国 is dropped, and the bracketed name becomes land.
        val a = AddrParser.parse("中国浙江省杭州市西湖区文三路478号（华星科技大厦）")
        assertEquals(mapOf("prov" to "浙江省", "city" to "杭州市", "dist" to "西湖区", "road" to "文三路", "num" to "478号",
            "land" to "华星科技大厦"), a)
        // Street and village levels sit between the district and the road.
        assertEquals(mapOf("prov" to "广东省", "city" to "深圳市", "dist" to "南山区", "street" to "粤海街道", "village" to "科技园社区",
            "road" to "深南大道", "num" to "9988号"), AddrParser.parse("广东省深圳市南山区粤海街道科技园社区深南大道9988号"))
        // Without any level suffix the text becomes the road, and the second argument becomes
        // land.
        assertEquals(mapOf("road" to "G210", "land" to "汉江大桥"), AddrParser.parse("G210", "汉江大桥"))
        // Only the asked keys are joined, in the order given.
        assertEquals("杭州市西湖区", AddrParser.compose(a, listOf("city", "dist")))
        // A key with no value (town) is skipped, and the asked order holds even when it is
        // unusual.
        assertEquals("西湖区杭州市文三路478号", AddrParser.compose(a, listOf("dist", "city", "town", "road", "num")))
        // A value already in the text is skipped; one that starts where the text ends is joined once.
        assertEquals("杭州市西湖区文三路", AddrParser.compose(mapOf("city" to "杭州市", "dist" to "西湖区", "road" to "西湖区文三路",
            "town" to "杭州市"), listOf("city", "dist", "road", "town")))
    }

    /** Logged out, photos stay queued; a photo whose file is gone leaves the queue as lost, listed once; records follow each path. */
    @Test fun photoQueueRecords() = runBlocking {
        // Same date format as the items' taken time, so todayPhotos counts them as today.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // b copies a with an empty place, so it is grouped under UNMATCHED.
        val a = PhotoSync.Item("站点水印相机/北站/a.jpg", "北站", "A1", 107.0, 33.0, "汉中", "$today 09:00:00", false)
        val b = a.copy(path = "站点水印相机/未分类/b.jpg", place = "")
        // An empty token means logged out. Both flushes fail and both items stay pending.
        Prefs.token = ""
        PhotoSync.enqueue(app, a); PhotoSync.enqueue(app, b)
        assertEquals("同步 0 张，失败 2 张：登录已失效，请重新登录", PhotoSync.flush(app).summary())
        assertEquals(listOf("pending", "pending"), PhotoSync.records(app).map { it.status })
        val s = PhotoSync.stats(app)
        // Two photos today and two pending, but one station, because b has no place.
        assertEquals(listOf(2, 2, 1), listOf(s.todayPhotos, s.pending, s.stations))
        assertEquals(setOf("北站", PhotoSync.UNMATCHED), s.byPlace.map { it.place }.toSet())
        // Logged in, the flush finds that neither path exists on the device and drops both from
        // the queue as lost.
        Prefs.token = "t"
        assertEquals("2 张照片在本机已找不到（可能已被清理），已从待同步队列移除", PhotoSync.flush(app).summary())
        assertTrue(PhotoSync.queue(app).isEmpty())
        assertEquals(listOf("lost", "lost"), PhotoSync.records(app).map { it.status })
        // Re-queueing a turns its record back to pending, while b stays lost; records keep the
        // order a, b.
        PhotoSync.enqueue(app, a)
        assertEquals(listOf("pending", "lost"), PhotoSync.records(app).map { it.status })
        // a is lost again, yet the lost list holds each path once.
        PhotoSync.flush(app)
        assertEquals(listOf(a.path, b.path), PhotoSync.lostList(app).map { it.path })
        // The last sync error names the lost file.
        assertTrue(Prefs.lastSyncError.contains("a.jpg"))
    }

    /** Verdicts against the server: no record yet, in sync after a sync, a site added, a site changed, a directory added. */
    @Test fun siteSyncVerdicts() = runBlocking {
        val server = TeamServer.start()
        try {
            Prefs.cloudUrl = server.baseUrl
            Prefs.token = ApiClient.login(TeamServer.DEFAULT_ADMIN_PHONE, TeamServer.DEFAULT_ADMIN_PASSWORD).token
            val dao = App.db.locationDao()
            // Copies the server's sites into the local table, then records the server's
            // fingerprint and directory count as synced.
            suspend fun sync() {
                dao.clear(); dao.insertAll(ApiClient.fetchLocations().getOrThrow())
                val st = ApiClient.fetchStats().getOrThrow()
                SiteSyncCheck.markSynced(st.hierFingerprint, st.dirCount)
            }
            suspend fun site(code: String, name: String) = ApiClient.saveLocation(code, name, 107.0, 33.0, "", 100, "").getOrThrow()
            site("A1", "北站")
            // With no fingerprint recorded, the verdict asks for a first sync.
            SiteSyncCheck.clearFingerprint()
            assertEquals("本机还没有层级记录，请先同步一次站点库", SiteSyncCheck.check()!!.reason)
            sync()
            assertTrue(SiteSyncCheck.check()!!.inSync)
            // One more site on the server gives a count mismatch and sets siteSyncPending.
            site("B2", "南站")
            assertEquals("站点数量不一致（云端 2 / 本机 1）", SiteSyncCheck.check()!!.reason)
            assertTrue(Prefs.siteSyncPending)
            sync()
            assertTrue(SiteSyncCheck.check()!!.inSync)
            // Same code and same count, but a new name changes the fingerprint.
            site("B2", "南站新址")
            assertEquals("站点信息或归属有调整（层级指纹已变化）", SiteSyncCheck.check()!!.reason)
            sync()
            // A new directory changes only the directory count.
            ApiClient.saveDir("", "南郑区", "", 0).getOrThrow()
            assertEquals("目录层级有调整（云端 1 个目录）", SiteSyncCheck.check()!!.reason)
            // Logged out, check() returns null.
            Prefs.token = ""
            assertEquals(null, SiteSyncCheck.check())
        } finally {
            server.stop()
            // Closes and clears the database singleton so the next test opens a fresh one.
            ReflectionHelpers.getStaticField<AppDatabase?>(AppDatabase::class.java, "INSTANCE")?.close()
            ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
        }
    }

    /** A server push replaces the team templates and keeps mine; a team choice follows the default, mine stays; no news is no change. */
    @Test fun templatesSelectAndApply() {
        // A personal template, made from the first builtin with kind mine.
        val mine = TemplateStore.BUILTINS[0].copy(id = "m_1", name = "巡检A", kind = "mine")
        TemplateStore.addCustom(app, mine)
        // x_old is saved and selected, yet after sanitize the selection is t_classic. The listing
        // holds the personal template first, then the four builtins, without x_old.
        TemplateStore.save(app, TemplateStore.BUILTINS[0].copy(id = "x_old"))
        TemplateStore.select(app, "x_old")
        TemplateStore.sanitize(app)
        assertEquals("t_classic", TemplateStore.selectedId(app))
        assertEquals(listOf("m_1", "t_classic", "t_clock1", "t_clock2", "t_record"), TemplateStore.all(app).map { it.id })
        val pushed = TemplateStore.BUILTINS.map { if (it.id == "t_clock2") it.copy(name = "白钟", fontColor = "#FFE082") else it }
        // The push reports a change, and because a team template was selected, the server's
        // default t_clock2 becomes the selection.
        assertTrue(TemplateStore.applyServer(app, pushed, "t_clock2"))
        assertEquals("t_clock2", TemplateStore.selectedId(app))
        // Applying the template also writes its style and font colour into Prefs.
        assertEquals("clock2" to "#FFE082", Prefs.wmStyle to Prefs.wmFontColor)
        // The same push again is not a change.
        assertFalse(TemplateStore.applyServer(app, pushed, "t_clock2"))
        TemplateStore.select(app, "m_1")
        // A new default counts as a change, but a personal selection is kept.
        assertTrue(TemplateStore.applyServer(app, pushed, "t_record"))
        assertEquals("m_1", TemplateStore.selectedId(app))
        assertEquals(pushed, TemplateStore.teamTemplates(app))
        assertEquals(listOf(mine), TemplateStore.mineTemplates(app))
        // An empty push changes nothing.
        assertFalse(TemplateStore.applyServer(app, emptyList(), "t_record"))
        // force applies the default even over a personal selection.
        assertTrue(TemplateStore.applyServer(app, pushed, "t_record", force = true))
        assertEquals("t_record" to "record", TemplateStore.selectedId(app) to Prefs.wmStyle)
    }
}
