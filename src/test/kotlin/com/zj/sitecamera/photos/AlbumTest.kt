/*
 * Drives the album screen from the camera screen's drawer. Photos are seeded on the server with
 * upload(), and cloud() reads the server back; both are shared helpers in this package. A photo is
 * first marked as key, the key filter is checked, then the photo goes to the recycle bin and is
 * restored. Each step is checked on the screen and, for the server's state, through cloud().
 */
package com.zj.sitecamera.photos

import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.ui.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumTest {

    /**
     * Kept in the companion so other tests, such as GalleryTest, can import openAlbum.
     */
    companion object {
        /** Opens the album screen from the camera screen's drawer. */
        fun Harness.openAlbum() {
            tap("btnMenu"); tap("相册管理")
            waitUntil { activity is AlbumActivity }
        }
    }

    /**
     * Taps a photo's row and one of its menu items, then waits for that action's toast.
     */
    private fun Harness.act(row: String, item: String, toast: String) {
        tap(row); tap(item)
        waitUntil { toasts.lastOrNull() == toast }
    }

    @Test
    fun filtersMarkDeleteAndRestore() = Harness.start().use { h ->
        signIn(ADMIN)
        upload("IMG_20240102_080000.jpg", "二号站", "S2", "2024-01-02 08:00:00")
        upload("IMG_20240105_100000.jpg", "一号站", "S1", "2024-01-05 10:00:00")
        h.openAlbum()
        h.waitUntil { h.screen().contains("云端共 2 张") }

        h.act("一号站", "标记为重点", "已更新标记")
        h.tap("重点标记")
        // The key filter must list only the marked 一号站 photo.
        h.waitUntil { h.screen().let { it.contains("重点照片 1 张") && it.contains("一号站") && !it.contains("二号站") } }
        assertTrue(cloud().first { it.place == "一号站" }.marked)

        h.tap("全部")
        h.waitUntil { h.screen().contains("云端共 2 张") }
        h.act("二号站", "删除（进回收站）", "已移到回收站（30 天后自动清理）")
        h.tap("回收站")
        h.waitUntil { h.screen().let { it.contains("回收站 1 张") && it.contains("\"已删除\"") } }
        // The deleted photo appears only in the server's deleted list.
        assertEquals(listOf("二号站"), cloud(deleted = true).map { it.place })

        h.act("二号站", "恢复这张照片", "已恢复")
        h.waitUntil { h.screen().contains("回收站是空的") }
        assertEquals(2, cloud().size)
    }
}
