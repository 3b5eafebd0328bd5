/*
 * Runs the site library and location detail screens against the stub team server. Each test checks
 * local Room rows, server state read through ApiClient, and what the screen and toasts show. The
 * helpers log in through ApiClient and copy the result into Prefs. They create directories and
 * sites directly on the server, the way the web console would. Every test starts with an empty
 * local location table. A sync replaces local rows with the server's list, so rows the server
 * lacks disappear.
 */
package com.zj.sitecamera.sites

import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.TextView
import com.zj.sitecamera.App
import com.zj.sitecamera.account.text
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.LocationEntity
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.ui.LocationDetailActivity
import com.zj.sitecamera.ui.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The site library (drawer -> 站点库) and the location detail sheet, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, so the whole tree is laid out
class LocationsActivityTest {

    /**
     * Clearing the table first means localCodes sees only rows this test inserts or syncs.
     */
    @Before fun freshStart() {
        runBlocking { App.db.locationDao().clear() }
        // A fresh weather cache for the test spot keeps WeatherUtil off its public host.
        Prefs.weatherAt = System.currentTimeMillis(); Prefs.weatherLat = 39.915; Prefs.weatherLng = 116.404
    }

    private fun login() = runBlocking {
        val r = ApiClient.login(TeamServer.DEFAULT_ADMIN_PHONE, TeamServer.DEFAULT_ADMIN_PASSWORD)
        // The app screens read the session from Prefs, so the token, role, name and phone are
        // copied there by hand.
        Prefs.token = r.token; Prefs.userRole = r.role; Prefs.userName = r.name; Prefs.userPhone = TeamServer.DEFAULT_ADMIN_PHONE
    }

    /** A directory made in the web console; its id. */
    private fun dir(name: String, parent: String = "") = runBlocking {
        // An empty id creates a new directory. Names need not be unique, so the last directory
        // with the name is taken as the one just made.
        ApiClient.saveDir("", name, parent, 0)
        ApiClient.fetchDirs().getOrThrow().last { it.name == name }.id
    }

    /**
     * Every site shares the same coordinates, and its address is the name followed by "路1号", so 北站
     * gets 北站路1号.
     */
    private fun site(code: String, name: String, dirId: String = "") =
        runBlocking { ApiClient.saveLocation(code, name, 106.99, 33.08, "${name}路1号", 0, "", dirId) }

    private fun cloudSites() = runBlocking { ApiClient.fetchLocations().getOrThrow() }
    private fun cloudDirs() = runBlocking { ApiClient.fetchDirs().getOrThrow() }
    private fun localCodes() = runBlocking { App.db.locationDao().allOnce().map { it.code } }

    private fun openSites(h: Harness) { h.tap("btnMenu"); h.tap("站点库") }

    /**
     * Waits for the named toast, so callers pass the exact summary the sync should report.
     */
    private fun openAndSync(h: Harness, toast: String) {
        openSites(h)
        h.tap("btnSync")
        h.waitUntil { toast in h.toasts }
    }

    @Test fun syncWarnsOfTreeProblemsThenReplacesTheLibrary() = Harness.start().use { h ->
        login()
        // dir("北区") inside the first call runs before site, so S1 lands in the first 北区. A second
        // top-level 北区 then produces the one duplicate-name problem, and S2 stays ungrouped.
        site("S1", "北站", dir("北区")); dir("北区"); site("S2", "南站")
        // A local-only row lets the test check that the sync removes rows the server does not
        // have.
        runBlocking { App.db.locationDao().insertAll(listOf(LocationEntity(code = "OLD", name = "旧站"))) }
        openSites(h)
        h.tap("btnSync")
        h.waitUntil { "服务端层级架构有异常（1 项）" in h.screen() }
        assertTrue(h.screen().contains("「顶层」下有 2 个同名目录「北区」"))
        // The warning does not block the sync: continuing still imports both sites and both
        // directories.
        h.tap("继续同步")
        h.waitUntil { "已同步 2 个站点，2 个目录" in h.toasts }
        // OLD is gone and only the server's codes remain, in server order.
        assertEquals(listOf("S1", "S2"), localCodes())
        assertEquals("站点已同步", (h.view("btnSync") as TextView).text)
        assertEquals("本机 2 处站点 · 2 个目录", (h.view("tvLocal") as TextView).text)
    }

    @Test fun expiredLoginAsksToLogInAndAnEmptyServerEmptiesTheLibrary() = Harness.start().use { h ->
        runBlocking { App.db.locationDao().insertAll(listOf(LocationEntity(code = "OLD", name = "旧站"))) }
        Prefs.token = "expired"
        openSites(h)
        h.tap("btnSync")
        h.waitUntil { "登录已过期" in h.screen() }
        // The failed sync clears the stored token before offering the login screen.
        assertEquals("", Prefs.token)
        h.tap("去登录")
        assertTrue(h.activity is LoginActivity)
        h.back()
        login()
        h.tap("btnSync")
        // An empty server empties the local library too, instead of leaving the old row.
        h.waitUntil { h.toasts.any { it.startsWith("后台位置库还是空的") } }
        h.waitUntil { "本机还没有站点" in h.screen() }
        assertEquals(emptyList<String>(), localCodes())
    }

    @Test fun browsesTheTreeAndASiteDetail() = Harness.start().use { h ->
        login()
        val company = dir("公司")
        val south = dir("南郑区", company)
        dir("城固县", company)
        site("S1", "北站", south); site("S2", "总部", company); site("S3", "散站")
        openAndSync(h, "已同步 3 个站点，3 个目录")
        // A directory's badge counts its subdirectories, or else its sites.
        fun badge(name: String) = ((h.view(name).parent as ViewGroup).getChildAt(2) as TextView).text.toString()
        // 公司 has two subdirectories, so it shows "2 个" although one site sits directly in it. 南郑区
        // has no subdirectories, so it counts its one site.
        assertEquals("2 个", badge("公司"))
        assertEquals("1 处", badge("南郑区"))
        assertEquals("0 处", badge("城固县"))
        // The ungrouped entry holds S3, the one site without a directory.
        assertEquals("1 处", badge("未分组"))
        // 北站 sits inside 南郑区, so it stays hidden until that directory is opened.
        assertTrue("总部" in h.screen() && "北站" !in h.screen())
        h.tap("南郑区")
        h.tap("北站")
        val detail = h.screen()
        // The detail sheet lists code, longitude before latitude, address, and the admin's edit
        // and delete actions.
        listOf("位置编码：S1", "经纬度：106.99 , 33.08", "详细地址：北站路1号", "编辑", "删除").forEach { assertTrue(it, it in detail) }
    }

    @Test fun adminAddsASite() = Harness.start().use { h ->
        login()
        openSites(h)
        fun add(code: String, lat: String) {
            h.tap("btnAddStation"); h.tap("新增站点")
            h.type("站点编码（唯一，如 2601）", code); h.type("站点名称", "新站")
            h.type("经度（如 106.99）", "106.99"); h.type("纬度（如 33.08）", lat); h.type("详细地址", "新路8号")
            h.tap("保存并同步")
        }
        // An empty code fails the required-field check.
        add("", "33.08")
        h.waitUntil { "编码和名称必填" in h.toasts }
        // A latitude that does not parse fails the number check, and neither failure reaches the
        // server, as the next line confirms.
        add("2601", "北纬33")
        h.waitUntil { "经纬度不是数字" in h.toasts }
        assertTrue(cloudSites().isEmpty())
        add("2601", "33.08")
        // A valid entry is saved to the server and then synced back, so it also appears locally.
        h.waitUntil { "已同步 1 个站点" in h.toasts }
        assertTrue("已保存「新站」" in h.toasts)
        val saved = cloudSites().single()
        assertEquals(listOf("2601", "新站", "新路8号"), listOf(saved.code, saved.name, saved.address))
        // The latitude text is parsed to exactly 33.08.
        assertEquals(33.08, saved.lat, 0.0)
        assertEquals(listOf("2601"), localCodes())
    }

    @Test fun syncMarksTheBaselineOfWhatItSynced() = Harness.start().use { h ->
        login()
        site("S1", "北站")
        openSites(h)
        // On a phone that has never synced, the button shows the pending state.
        h.waitUntil { h.text("btnSync") == "⟳ 待同步" } // never synced on this phone
        site("S2", "南站") // meanwhile the web console adds a site
        h.tap("btnSync")
        h.waitUntil { "已同步 2 个站点" in h.toasts }
        // Setting lastCloudCount to -1 removes the cached count, so the screen shows its default
        // label until its own cloud check finishes.
        h.back(); Prefs.lastCloudCount = -1 // no cached count: the screen shows what its cloud check finds
        openSites(h)
        h.waitUntil { h.text("btnSync") != "⟳ 同步站点库" }
        // The sync recorded a baseline that includes S2, added after the screen opened, so the
        // fresh check finds nothing pending.
        assertEquals("站点已同步", h.text("btnSync"))
    }

    @Test fun adminDeletesASite() = Harness.start().use { h ->
        login()
        site("S1", "北站"); site("S2", "南站")
        openAndSync(h, "已同步 2 个站点")
        h.tap("未分组"); h.tap("北站"); h.tap("删除")
        // The first 删除 only opens the confirmation dialog, and the second confirms it.
        h.waitUntil { "删除站点「北站」？" in h.screen() }
        h.tap("删除")
        // Deletion must reach both the local table and the server.
        h.waitUntil { "已删除「北站」" in h.toasts && localCodes() == listOf("S2") }
        assertEquals(listOf("S2"), cloudSites().map { it.code })
    }

    @Test fun adminCreatesADirectoryAndIsWarnedOfADuplicate() = Harness.start().use { h ->
        login()
        openSites(h)
        fun create() { h.tap("btnAddStation"); h.tap("新建目录（可多层级）"); h.type("目录名称", "南郑区"); h.tap("创建") }
        create()
        h.waitUntil { "已创建「南郑区」" in h.toasts }
        create()
        // A second directory with the same name is flagged before creation. Cancelling leaves only
        // the first on the server.
        h.waitUntil { "已有同名目录" in h.screen() }
        h.tap("取消")
        assertEquals(listOf("南郑区"), cloudDirs().map { it.name })
    }

    @Test fun adminDeletesADirectoryAfterSeeingItsImpact() = Harness.start().use { h ->
        login()
        val south = dir("南郑区")
        dir("阳春镇", south)
        site("S1", "北站", south); site("S2", "南站", south)
        openAndSync(h, "已同步 2 个站点，2 个目录")
        h.tap("btnAddStation"); h.tap("目录管理 / 删除目录")
        h.longPress("南郑区")
        h.waitUntil { "删除目录「南郑区」？" in h.screen() }
        // h.screen() escapes newlines, hence the literal \\n. The dialog counts one affected
        // subdirectory and two affected sites.
        assertTrue(h.screen().contains("· 受影响下级目录：1 个\\n· 受影响站点：2 处"))
        // Nothing is removed before the confirmation.
        assertEquals(2, cloudDirs().size)
        h.tap("确认删除")
        h.waitUntil { "已删除" in h.toasts }
        // The child directory survives the deletion.
        assertEquals(listOf("阳春镇"), cloudDirs().map { it.name })
        // The deleted directory's sites are left without a directory rather than deleted.
        assertTrue(cloudSites().all { it.dirId == "" })
    }

    @Test fun detailSheetShowsTheFixInEveryCrs() = Harness.start().use { h ->
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!
        // A simulated GPS fix at a known point gives the detail sheet fixed numbers to display.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.915; longitude = 116.404; altitude = 12.3; accuracy = 5f; time = System.currentTimeMillis()
        })
        // settle lets the location update reach the camera screen before the detail button is
        // tapped.
        h.settle()
        h.tap("btnLocDetail")
        assertTrue(h.activity is LocationDetailActivity)
        val s = h.screen()
        // The GCJ02 and BD09 values are the known conversions of this point, printed to six
        // decimals.
        listOf("经度：116.404000　纬度：39.915000", "海拔：12.3 米", "WGS84", "CGCS2000",
            "经度：116.410244，纬度：39.916404", "经度：116.416627，纬度：39.922700").forEach { assertTrue(it, it in s) }
        // WGS84 and CGCS2000 give identical coordinates, so the unshifted pair appears exactly
        // twice.
        assertEquals(2, s.split("经度：116.404000，纬度：39.915000").size - 1)
    }
}
