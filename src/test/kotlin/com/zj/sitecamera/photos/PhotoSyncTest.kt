package com.zj.sitecamera.photos

import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.ui.CameraActivity
import com.zj.sitecamera.ui.PhotoSyncActivity
import com.zj.sitecamera.util.PhotoSync
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J25-J26: the photo sync page, opened from the camera screen's sync button and the drawer's tile. */
@RunWith(RobolectricTestRunner::class)
class PhotoSyncTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private fun queued() = PhotoSync.queue(app).map { it.path.substringAfterLast('/') }

    /** The value and the sub line of the row titled [title]. */
    private fun Harness.row(title: String): Pair<String, String> = (view(title).parent.parent as View).let {
        it.findViewById<TextView>(R.id.tvRowValue)!!.text.toString() to it.findViewById<TextView>(R.id.tvRowSub)!!.text.toString()
    }

    /** How many shown texts read exactly [text]. */
    private fun Harness.count(text: String) = screen().lines().count { it.trim().endsWith("\"$text\"") }

    @Test fun offlinePhotosQueuedThenSyncedWithRetryLostListAndReconcile() = Harness.start().use { h ->
        Prefs.photoAutoSync = false // the user turned automatic upload off: only the page's manual sync uploads
        repeat(3) { n -> h.tap("btnShutter"); h.waitUntil(30000) { h.toasts.count { it.startsWith("已保存") } == n + 1 }; Thread.sleep(1000) }
        val (a, b, c) = queued()
        assertEquals(View.VISIBLE, h.view("dotPending").visibility)
        h.tap("btnPhotoSync")
        h.waitUntil { h.activity is PhotoSyncActivity && h.row("登录").first == "未登录" }
        assertEquals("3 张", h.row("待上传队列").first)
        assertEquals(3, h.count("待上传"))

        val shot = System.currentTimeMillis() // the camera's own push 3 s after the last shot finds no login
        h.waitUntil(8000) { System.currentTimeMillis() - shot > 4000 }
        signIn(ADMIN)
        Prefs.cloudUrl = "http://[::1]:9" // the server can't be reached: the first photo fails and stays queued
        h.tap("立即同步")
        h.waitUntil(15000) { h.toasts.last().startsWith("同步 0 张，失败 1 张") }
        assertEquals(1, h.count("失败"))
        Prefs.cloudUrl = h.server.baseUrl

        upload(c, "", "", "") // an earlier upload whose answer was lost: reopening the page reconciles it
        h.back(); h.tap("btnMenu"); h.tap("同步")
        h.waitUntil { "已与服务器对账：1 张已在云端，移出待传队列" in h.toasts }
        assertEquals("2 张", h.row("待上传队列").first)

        app.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_display_name = ?", arrayOf(b))
        h.tap("立即同步")
        h.waitUntil(15000) { h.toasts.last() == "已同步 1 张" }
        assertEquals("0 张", h.row("待上传队列").first)
        assertEquals("2 张", h.row("累计已同步").first)
        assertEquals(listOf(2, 1, 0), listOf("已同步", "已丢失", "失败").map { h.count(it) })
        assertTrue(h.row("本机已丢失 1 张（原图已不在本机，无法上传）").second.startsWith("成员：管理员（$ADMIN）"))
        assertEquals(setOf("$ADMIN/$a", "$ADMIN/$c"), cloud().map { it.file }.toSet())

        h.tap("清空已丢失清单")
        assertFalse("本机已丢失" in h.screen())
    }

    /** The admin's tree: 东区 (城关镇: 一号站, 三号站; 河口镇: 二号站), 西区 (西镇: 四号站); photos of today, 3 and 10 days ago. */
    private fun setUpDistricts() {
        signIn(ADMIN)
        runBlocking {
            suspend fun dir(name: String, parent: String = "") =
                ApiClient.saveDir("", name, parent, 0).let { ApiClient.fetchDirs().getOrThrow().last { it.name == name }.id }
            val east = dir("东区"); val west = dir("西区")
            val chengguan = dir("城关镇", east)
            listOf(Triple("S1", "一号站", chengguan), Triple("S2", "二号站", dir("河口镇", east)),
                Triple("S3", "三号站", chengguan), Triple("S4", "四号站", dir("西镇", west)))
                .forEach { (code, name, d) -> ApiClient.saveLocation(code, name, 113.0, 23.0, "", 100, "", d).getOrThrow() }
        }
        listOf(Triple("S1", 0, 8), Triple("S1", 0, 9), Triple("S4", 0, 8), Triple("S2", 3, 8), Triple("S1", 10, 8)).forEach { (code, ago, hour) ->
            val day = LocalDate.now().minusDays(ago.toLong())
            upload("${code}_${day}_$hour.jpg", "", code, "$day 0$hour:00:00")
        }
    }

    @Test fun coverageByPeriodGroupsSitesByDistrictAndTown() = Harness.start().use { h ->
        setUpDistricts()
        h.tap("btnMenu"); h.tap("站点库"); h.tap("btnSync")
        h.waitUntil { "已同步 4 个站点，5 个目录" in h.toasts }
        h.back(); h.tap("btnPhotoSync")
        h.waitUntil { "东区 · 2 个站点 · 3 张" in h.screen() }
        assertEquals("全部区，含本机待上传", h.row("3 个站点有照片，共 4 张").second)
        assertTrue("西区 · 1 个站点 · 1 张" in h.screen())
        // 河口镇 was last visited 3 days ago, so it comes before 城关镇 (today)
        assertEquals("1 个站点" to "最近出勤 3 天前", h.row("河口镇"))
        assertEquals("1 个站点" to "今天有出勤", h.row("城关镇"))
        assertTrue(h.screen().indexOf("\"河口镇\"") < h.screen().indexOf("\"城关镇\""))
        val today = LocalDate.now().toString().substring(5)
        assertEquals("2 张" to "$today\n管理员 2张", h.row("一号站"))
        assertEquals("城关镇：三号站", h.row("无照片站点 1 个").second)

        h.tap("近30天")
        h.waitUntil { "东区 · 2 个站点 · 4 张" in h.screen() }
        assertEquals("3 张", h.row("一号站").first)
        h.tap("今天")
        h.waitUntil { "东区 · 1 个站点 · 2 张" in h.screen() }
        assertEquals("二号站", h.row("无照片站点 2 个").second.substringAfter("河口镇："))
    }

    @Test fun memberSeesOnlyHisDistrict() = Harness.start().use { h ->
        setUpDistricts()
        runBlocking {
            ApiClient.saveSettings(memberPhotoScope = "all").getOrThrow()
            var parent = ""
            for (name in listOf("公司", "运维部", "东区")) {
                ApiClient.saveOrgNode("", name, parent, 0).getOrThrow()
                parent = ApiClient.fetchOrg().getOrThrow().last { it.name == name }.id
            }
            ApiClient.createMember(MEMBER, "张三", "abc12345", "member", parent).getOrThrow()
        }
        Prefs.token = "" // the admin worked on his own phone; this one is the member's
        h.tap("btnMenu"); h.tap("drawerAccount"); h.tap("tvSwitch")
        h.type("etPhone", MEMBER); h.type("etPass", "abc12345"); h.tap("btnSubmit")
        h.waitUntil { h.activity is CameraActivity }
        h.tap("btnPhotoSync")
        h.waitUntil { "东区 · 2 个站点 · 3 张" in h.screen() }
        assertEquals("本区，含本机待上传", h.row("2 个站点有照片，共 3 张").second)
        assertFalse("西区" in h.screen())
    }

    /** Towns longest unvisited first, a tie by the most photos; sites by total; a blank town is 其他. */
    @Test fun townsLongestUnvisitedFirstTiesByPhotos() {
        fun site(name: String, total: Int, town: String, ago: Long) =
            PhotoSyncActivity.InsSite(name, total, total, town, listOf(LocalDate.now().minusDays(ago).toString()), emptyList())
        val towns = PhotoSyncActivity().groupTowns(listOf(site("一", 1, "甲", 0), site("二", 5, "乙", 0),
            site("三", 2, "丙", 4), site("四", 3, "甲", 1), site("五", 1, "", 2)))
        assertEquals(listOf("丙" to 4, "其他" to 2, "乙" to 0, "甲" to 0), towns.map { it.name to it.daysAgo })
        assertEquals(listOf("四", "一"), towns.last().sites.map { it.name })
    }
}
