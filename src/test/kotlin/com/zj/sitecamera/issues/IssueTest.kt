/*
 * Robolectric tests that drive the issue list and editor through a Harness and check three things:
 * the rendered screen, the records IssueStore keeps on the app's storage, and what the server
 * returns through ApiClient. Helper functions seed records straight into IssueStore, either
 * local-only or already uploaded. They also open the list and tap a card's options menu.
 * Assertions then read the result back by title from storage or by server id from the server. Each
 * test opens its own Harness with use, so it is closed when the test ends. Tests that need the
 * server call logIn before acting.
 */
package com.zj.sitecamera.issues

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import com.zj.sitecamera.account.logIn
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.ui.IssueEditActivity
import com.zj.sitecamera.ui.IssueListActivity
import com.zj.sitecamera.util.IssueStore
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J46 problem records: add, pin, mark fixed, upload, fixed from the server, delete. */
@RunWith(RobolectricTestRunner::class)
class IssueTest {

    /**
     * A getter, so every access asks Robolectric for the current test's application instead of
     * caching one across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Runs the suspend block with ApiClient as receiver and blocks the test thread until it
     * returns. A getOrThrow failure inside therefore fails the test.
     */
    private fun <T> api(block: suspend ApiClient.() -> T): T = runBlocking { ApiClient.block() }

    /** The list, opened straight from the launcher screen. */
    private fun Harness.openList() {
        // Starts the list from whatever activity is current, then settles so the harness's current
        // activity has switched before the check.
        activity.startActivity(Intent(activity, IssueListActivity::class.java)); settle()
        assertTrue(activity is IssueListActivity)
    }

    /**
     * A 40×30 bitmap filled with one colour, so different colours give images with different
     * bytes.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** A stored record, as the editor and the list leave it. */
    private fun record(title: String, images: Int = 0, serverId: String = "", updatedAt: Long = 1000L): IssueStore.Item {
        // The title doubles as localId, so titles must be unique within a test; stored() and
        // menu() look records up with single(). Image i is filled with 0xFF336699 + i, so images =
        // 2 stores two distinct images, ending in …99 and …9A.
        val item = IssueStore.Item(localId = title, serverId = serverId, title = title, createdAt = updatedAt, updatedAt = updatedAt,
            images = MutableList(images) { IssueStore.addImage(app, bitmap(0xFF336699.toInt() + it)) })
        // Saves the loaded list plus the new item, so records seeded earlier in the same test are
        // kept.
        IssueStore.save(app, IssueStore.load(app) + item)
        return item
    }

    /** A record uploaded earlier: on the server and stored with its server id. */
    private fun uploaded(title: String): IssueStore.Item =
        record(title, serverId = api { saveIssue(ApiClient.Issue(title = title)).getOrThrow().id })

    /** Taps the 「选项」 button of the card titled [title], then [action] in its menu. */
    private fun Harness.menu(title: String, action: String) {
        // Relies on the title view sitting two levels below the card view.
        val card = view(title).parent.parent as ViewGroup
        // Matches content descriptions, not visible text. single() fails if the card has no
        // options button or more than one.
        val found = ArrayList<View>().also { card.findViewsWithText(it, "选项", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        // Settles after the click so the menu is shown before the action is tapped.
        found.single().performClick(); settle()
        tap(action)
    }

    private fun stored(title: String) = IssueStore.load(app).single { it.title == title }
    /**
     * Fetches the whole issue list on every call, which lets waitUntil poll it.
     */
    private fun onServer(id: String) = api { fetchIssues().getOrThrow() }.single { it.id == id }

    @Test fun addWithTwoScreenshotsAndBlankTitleRefused() = Harness.start().use { h ->
        h.logIn(); h.openList()
        assertTrue(h.screen().contains("还没有记录"))
        h.tap("btnFab")
        assertTrue(h.activity is IssueEditActivity)
        // Writes a red and a green PNG into the cache directory for the editor to pick.
        val shots = listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt()).mapIndexed { i, c ->
            File(app.cacheDir, "shot$i.png").also { f -> f.outputStream().use { bitmap(c).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        h.picks += shots
        // Waits for the n-th 已添加截图 toast before the next tap: n = 0 waits for 1, n = 1 waits for
        // 2. The second add is therefore not confirmed by the first toast.
        repeat(2) { n -> h.tap("＋ 从相册添加截图"); h.waitUntil { h.toasts.count { it == "已添加截图" } == n + 1 } }
        // Saving with a blank title must show the toast and keep the editor open.
        h.tap("tvNavRight")
        assertEquals("先写个问题标题", h.toasts.last())
        assertTrue(h.activity is IssueEditActivity)
        h.type("问题标题（必填，如：相册筛选后没反应）", "相册筛选后没反应")
        h.tap("tvNavRight")
        h.waitUntil { h.activity is IssueListActivity }
        val s = h.screen()
        assertTrue(s, s.contains("处理中 1 条 · 已修复 0 条") && s.contains("相册筛选后没反应") && s.contains("2 张图") && s.contains("未上传"))
        val item = stored("相册筛选后没反应")
        assertEquals(2, item.images.size)
        // Every stored image reference must resolve to a non-empty file.
        assertTrue(item.images.all { IssueStore.imgFile(app, it).length() > 0 })
    }

    @Test fun pinAndMarkFixedPushesTheFlag() = Harness.start().use { h ->
        h.logIn()
        // The uploaded record keeps the default updatedAt 1000, the local one gets 2000. Unpinned,
        // 新问题 is listed first, so order() starts false.
        val old = uploaded("旧问题"); record("新问题", updatedAt = 2000L)
        h.openList()
        fun order(s: String) = s.indexOf("旧问题") < s.indexOf("新问题")
        assertFalse(order(h.screen()))
        h.menu("旧问题", "置顶")
        assertEquals("已置顶", h.toasts.last())
        assertTrue(order(h.screen()) && stored("旧问题").pinned)
        h.menu("旧问题", "标记已修复")
        // Waits for the server's flag, then settles so the list redraws before it is read.
        h.waitUntil { onServer(old.serverId).fixed }
        h.settle()
        val s = h.screen()
        // Once fixed, the pinned 旧问题 is listed after 新问题, and the counters move to 1 and 1.
        assertTrue(s, s.contains("处理中 1 条 · 已修复 1 条") && s.indexOf("新问题") < s.indexOf("旧问题"))
        assertTrue(stored("旧问题").fixed)
        // On a fixed record the same menu offers 取消已修复, which clears the flag on the server and
        // locally.
        h.menu("旧问题", "取消已修复")
        h.waitUntil { !onServer(old.serverId).fixed }
        assertFalse(stored("旧问题").fixed)
    }

    @Test fun uploadSendsImagesThenRecordAndNeedsLogin() = Harness.start().use { h ->
        val item = record("上传的问题", images = 2)
        h.openList()
        h.menu("上传的问题", "上传服务端")
        // Logged out, upload is refused with this toast and nothing reaches the server.
        assertEquals("先登录管理员账号", h.toasts.last())
        h.back(); h.logIn(); h.openList()
        assertTrue(api { fetchIssues().getOrThrow() }.isEmpty())
        h.menu("上传的问题", "上传服务端")
        h.waitUntil { h.toasts.last() == "已上传到服务端" }
        val sent = stored("上传的问题")
        val remote = onServer(sent.serverId)
        // The image names stored locally must equal the server's, in the same order.
        assertEquals(sent.remoteImages, remote.images)
        // Pairs local images with server names by position and compares bytes with what is
        // downloaded from issueImageUrl.
        item.images.zip(remote.images).forEach { (local, name) ->
            assertArrayEquals(IssueStore.imgFile(app, local).readBytes(), URL(ApiClient.issueImageUrl(name)).readBytes())
        }
        h.settle()
        assertTrue(h.screen().contains("已上传"))
        // With a token the server does not accept, upload ends in the re-login toast and the
        // stored serverId is unchanged.
        Prefs.token = "expired"
        h.menu("上传的问题", "上传服务端")
        h.waitUntil { h.toasts.last() == "登录已过期，重新登录后再试" }
        assertEquals(sent.serverId, stored("上传的问题").serverId)
    }

    @Test fun fixedSetOnServerShowsAfterResume() = Harness.start().use { h ->
        h.logIn()
        val item = uploaded("别处修好的问题")
        h.openList()
        assertTrue(h.screen().contains("处理中 1 条 · 已修复 0 条"))
        // Sets fixed on the server directly, bypassing the app.
        api { saveIssue(ApiClient.Issue(item.serverId, item.title, fixed = true)).getOrThrow() }
        // Opening a card and going back resumes the list, which then shows the server's flag.
        h.tap("别处修好的问题")
        h.back()
        h.waitUntil { h.screen().contains("处理中 0 条 · 已修复 1 条") }
        assertTrue(stored("别处修好的问题").fixed)
    }

    @Test fun deleteRemovesItsImages() = Harness.start().use { h ->
        val item = record("要删的问题", images = 2)
        h.openList()
        h.menu("要删的问题", "删除")
        // The second 删除 tap confirms the deletion.
        h.tap("删除")
        assertEquals("已删除", h.toasts.last())
        assertTrue(h.screen().contains("还没有记录"))
        assertTrue(IssueStore.load(app).isEmpty())
        // Deleting a record must also remove its image files.
        assertTrue(item.images.none { IssueStore.imgFile(app, it).exists() })
    }
}
