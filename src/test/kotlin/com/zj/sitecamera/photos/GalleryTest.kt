package com.zj.sitecamera.photos

import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.ui.GalleryActivity
import com.zj.sitecamera.ui.LoginActivity
import com.zj.sitecamera.ui.PhotoViewerActivity
import com.zj.sitecamera.util.PhotoStore
import com.zj.sitecamera.util.PhotoSync
import com.zj.sitecamera.photos.AlbumTest.Companion.openAlbum
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

const val ADMIN = TeamServer.DEFAULT_ADMIN_PHONE
const val MEMBER = "13900000001"

/** Signs in as LoginActivity does (token, user, role, photo scopes); members are made by the admin first. */
fun signIn(phone: String, password: String = if (phone == ADMIN) TeamServer.DEFAULT_ADMIN_PASSWORD else "abc12345") = runBlocking {
    val r = ApiClient.login(phone, password)
    Prefs.token = r.token; Prefs.userPhone = phone; Prefs.userName = r.name; Prefs.userRole = r.role
    ApiClient.fetchLocStats().onSuccess { Prefs.photoViewScope = it.viewScope; Prefs.photoDeleteScope = it.deleteScope }
}

/** A photo already on the server, uploaded by whoever is signed in. */
fun upload(name: String, place: String, code: String, taken: String) = runBlocking {
    val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    ApiClient.uploadPhoto(jpeg.toByteArray(), name, place, code, null, null, "", taken, false, "", 0L)
}

/** Display names of the photos in the phone's media store. */
fun localNames(): List<String> = RuntimeEnvironment.getApplication().contentResolver.query(
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)!!
    .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

fun cloud(deleted: Boolean = false) = runBlocking { ApiClient.fetchPhotos(deleted = deleted).getOrThrow() }

/** Takes a photo with the camera stand-in from the launcher screen and waits until it is uploaded. */
fun Harness.shoot() {
    tap("btnShutter")
    waitUntil(30000) { PhotoSync.records(activity).any { it.status == "ok" } }
}

/** The admin makes the member (before any site exists, so the camera takes photos without asking for one). */
fun newMember() {
    signIn(ADMIN)
    runBlocking { ApiClient.createMember(MEMBER, "张三", "abc12345", "member", "").getOrThrow() }
}

/** The admin makes two sites, lets members see all photos, and has an older photo on the server. */
fun setUpTeam() {
    signIn(ADMIN)
    runBlocking {
        ApiClient.saveSettings(memberPhotoScope = "all").getOrThrow()
        ApiClient.saveLocation(id = "S1", name = "一号站", lng = 113.0, lat = 23.0, address = "", radius = 100, remark = "").getOrThrow()
        ApiClient.saveLocation(id = "S2", name = "二号站", lng = 113.1, lat = 23.1, address = "", radius = 100, remark = "").getOrThrow()
    }
    upload("IMG_20240102_080000.jpg", "二号站", "S2", "2024-01-02 08:00:00")
}

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private val Harness.gallery get() = activity as GalleryActivity
    private val Harness.tiles get() = gallery.findViewById<RecyclerView>(R.id.grid)!!.adapter!!.itemCount
    private val Harness.chips get() = gallery.findViewById<LinearLayout>(R.id.chipBar)!!.children.map { (it as TextView).text.toString() }.toList()

    /** Opens the gallery from the camera screen's latest-photo thumb and waits for the cloud list. */
    private fun Harness.openGallery(tiles: Int) {
        tap("btnAlbum")
        waitUntil { activity is GalleryActivity && !gallery.loading && this.tiles == tiles }
    }

    /** Long-presses a tile, chooses 多选, then selects all. */
    private fun Harness.selectAll(tile: String) {
        longPress(tile); tap("多选"); tap("btnSelectAll")
    }

    @Test
    fun browseByFiltersAndOpenInViewer() = Harness.start().use { h ->
        newMember()
        signIn(MEMBER); h.shoot()
        setUpTeam()
        val now = Date()
        upload("IMG_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(now)}.jpg", "一号站", "S1",
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now))
        signIn(MEMBER)
        h.openGallery(3)
        assertEquals(listOf("全部现场", "未分类", "一号站", "二号站"), h.chips)
        h.tap("二号站"); assertEquals(1, h.tiles)
        h.tap("全部现场"); h.tap("今天"); assertEquals(2, h.tiles)
        h.tap("tvMemberChip"); h.tap("管理员"); assertEquals(1, h.tiles)
        h.tap("全部时间"); h.tap("tvMemberChip"); h.tap("全部成员"); assertEquals(3, h.tiles)

        // newest first: the admin's photo of today, the camera photo (this phone's, uploaded), the admin's older one
        h.tap("已传")
        val viewer = h.activity as PhotoViewerActivity
        val keys = viewer.intent.getStringArrayListExtra(PhotoViewerActivity.EXTRA_KEYS)!!
        assertTrue(keys[1].startsWith("uri:content://media/") && keys.minus(keys[1]).all { it.startsWith("srv:$ADMIN/") })
        val pager = viewer.findViewById<ViewPager2>(R.id.pager)!!
        fun shown() = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)
            ?.itemView as? FrameLayout)?.getChildAt(0)?.let { (it as ImageView).drawable != null } == true
        h.waitUntil { shown() && (h.view("tvIndex") as TextView).text == "2 / 3" }
        pager.currentItem = 2
        h.waitUntil { shown() && (h.view("tvIndex") as TextView).text == "3 / 3" }
    }

    @Test
    fun batchDeleteHonoursTheDeleteScope() = Harness.start().use { h ->
        newMember()
        runBlocking { ApiClient.saveSettings(memberPhotoDeleteScope = "today").getOrThrow() }
        signIn(MEMBER)
        upload("IMG_20240103_090000.jpg", "一号站", "S1", "2024-01-03 09:00:00")
        h.shoot()
        setUpTeam()
        signIn(MEMBER)
        h.openGallery(3)

        // the admin's photo is left out here; the server refuses the member's old one, so nothing goes
        h.selectAll("01-03 09:00")
        h.tap("btnSelDelete")
        assertTrue(h.screen().contains("删除 2 张照片？") && h.screen().contains("另有 1 张不是你拍的"))
        h.tap("删除")
        h.waitUntil { h.toasts.lastOrNull()?.startsWith("云端删除失败：") == true }
        assertEquals(1, localNames().size)
        assertEquals(3, cloud().size)

        h.tap("01-03 09:00"); h.tap("btnSelDelete"); h.tap("删除")
        h.waitUntil { h.toasts.lastOrNull() == "已删除 1 张" && h.tiles == 2 }
        assertTrue(localNames().isEmpty())
        assertEquals(listOf("$MEMBER/IMG_20240103_090000.jpg", "$ADMIN/IMG_20240102_080000.jpg"), cloud().map { it.file })
        assertEquals(1, cloud(deleted = true).size)
    }

    @Test
    fun batchMoveToAnotherSite() = Harness.start().use { h ->
        setUpTeam()
        // logged in from the drawer, so the site library comes down with the login
        ApiClient.clearLogin()
        h.tap("btnMenu"); h.tap("drawerAccount"); h.tap("tvSwitch")
        h.type("etPhone", ADMIN); h.type("etPass", TeamServer.DEFAULT_ADMIN_PASSWORD); h.tap("btnSubmit")
        h.waitUntil { h.activity !is LoginActivity }
        h.openGallery(1)
        h.selectAll("01-02 08:00")
        h.tap("btnSelMove"); h.tap("一号站")
        h.waitUntil { h.toasts.lastOrNull() == "已移动 1 张到「一号站」（本机文件位置不变）" }
        assertEquals(listOf("一号站" to "S1"), cloud().map { it.place to it.code })
        h.waitUntil { h.chips == listOf("全部现场", "一号站") }
    }

    @Test
    fun batchKeyMarkAndUnmark() = Harness.start().use { h ->
        signIn(ADMIN)
        h.shoot()
        h.openGallery(1)
        h.selectAll("已传")
        h.tap("btnSelStar")
        h.waitUntil { h.toasts.lastOrNull() == "已标为重点 1 张云端照片" && h.screen().contains("★") }
        assertTrue(cloud().single().marked)
        assertTrue(localNames().single().endsWith("_mark.jpg"))

        h.tap("btnSelectAll"); h.tap("btnSelStar")
        h.waitUntil { h.toasts.lastOrNull() == "已取消重点 1 张云端照片" }
        assertTrue(!cloud().single().marked && !localNames().single().contains("_mark"))
    }

    @Test
    fun keyMarkOfAQueuedPhotoUploadsItAsKey() = Harness.start().use { h ->
        h.tap("btnShutter")
        h.waitUntil(30000) { Prefs.lastSyncError.isNotBlank() } // saved; the camera's push found no login, so it stays queued
        h.openGallery(1)
        h.selectAll("本机"); h.tap("btnSelStar")
        h.waitUntil { h.toasts.lastOrNull() == "已标为重点 本机 1 张" }
        signIn(ADMIN)
        h.back(); h.tap("btnPhotoSync"); h.tap("立即同步")
        h.waitUntil(15000) { h.toasts.last() == "已同步 1 张" }
        assertTrue(cloud().single().let { it.marked && it.file.endsWith("_mark.jpg") })
    }

    @Test
    fun expiredLoginShowsTheWarningAndRetry() = Harness.start().use { h ->
        signIn(ADMIN)
        upload("IMG_20240102_080000.jpg", "二号站", "S2", "2024-01-02 08:00:00")
        Prefs.token = "expired"
        h.openAlbum()
        h.waitUntil { h.screen().contains("登录已过期，请重新登录") }
        h.back()
        h.openGallery(0)
        assertEquals("登录已过期，请重新登录", (h.view("tvCloudWarnText") as TextView).text)
        signIn(ADMIN)
        h.tap("重试")
        h.waitUntil { h.tiles == 1 && !h.gallery.findViewById<View>(R.id.tvCloudWarn)!!.isShown }
    }

    /** Two photos saved with the same mark in one second: the gallery numbers the second, and its own name opens it. */
    @Test
    fun sameSecondSavesKeepTheirOwnNames() = Harness.start().use { h ->
        Prefs.clockSkewMs = 1000 - System.currentTimeMillis() % 1000   // a second has just begun
        fun solid(color: Int) = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val first = PhotoStore.save(h.activity, solid(android.graphics.Color.RED), "北站", "mark")!!
        val second = PhotoStore.save(h.activity, solid(android.graphics.Color.BLUE), "北站", "mark")!!
        assertEquals(first.removeSuffix(".jpg") + " (1).jpg", second)
        val pixel = PhotoStore.openByRelPath(h.activity, second)!!.use { android.graphics.BitmapFactory.decodeStream(it) }.getPixel(4, 4)
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.blue(pixel) > 200 && android.graphics.Color.red(pixel) < 80)
    }
}
