/*
 * Exercises the team screens, as admin and as member, against the stub server. The UI is driven
 * through Harness, and results are checked by calling ApiClient directly. The api helper runs a
 * suspending ApiClient block with runBlocking. member and node look up one record by phone or
 * name, and settings returns the team settings. adminWithTeam logs the admin into the app and
 * seeds an org tree and one ungrouped member. Member tests create accounts through the API, call
 * clearLogin, then log in through the screens.
 */
package com.zj.sitecamera.team

import com.zj.sitecamera.account.logIn
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.ui.AlbumActivity
import com.zj.sitecamera.ui.MemberRolesActivity
import com.zj.sitecamera.ui.MembersActivity
import com.zj.sitecamera.ui.OrgActivity
import com.zj.sitecamera.ui.PermissionsActivity
import com.zj.sitecamera.ui.TeamActivity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Team jobs J34-J39 from the launcher screen's drawer, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class TeamTest {

    /**
     * Makes ApiClient the receiver, so test code can call its suspend functions by name from
     * non-suspending code.
     */
    private fun <T> api(block: suspend ApiClient.() -> T): T = runBlocking { ApiClient.block() }
    /**
     * Each lookup fetches fresh from the server and throws if nothing matches, so the lookups also
     * act as assertions.
     */
    private fun member(phone: String) = api { fetchMembers().getOrThrow() }.first { it.phone == phone }
    private fun node(name: String) = api { fetchOrg().getOrThrow() }.first { it.name == name }
    private fun settings() = api { fetchSettings().getOrThrow() }

    private fun Harness.drawer(tile: String) { tap("btnMenu"); tap(tile) }

    /** Admin logged in, with Z1 公司 > 班组A, Z2 区 and 张三 (member, ungrouped). */
    private fun Harness.adminWithTeam() {
        logIn()
        api {
            saveOrgNode("", "Z1 公司", "", 0); saveOrgNode("", "Z2 区", "", 1)
            // The child node is created after its parent, because node() must already find "Z1 公司"
            // on the server to supply the parent id.
            saveOrgNode("", "班组A", node("Z1 公司").id, 0)
            createMember("13900000001", "张三", "Pass1234", "member", "")
        }
    }

    /**
     * Tests whether the text appears anywhere in the current screen dump.
     */
    private fun Harness.shows(text: String) = screen().contains(text)

    @Test fun overviewShowsMembersCloudUsageAndRecycleBin() = Harness.start().use { h ->
        h.adminWithTeam()
        api {
            // Two 1536-byte uploads, one then deleted: 1536 / 1024 = 1.5, so the overview's usage
            // figure matches one upload.
            repeat(2) { uploadPhoto(ByteArray(1536) { 1 }, "p$it.jpg", "", "", null, null, "", "", false, "", 0) }
            photoDelete(listOf(fetchPhotos().getOrThrow().first().id)).getOrThrow()
        }
        h.drawer("团队管理")
        // The usage text arrives asynchronously, so its appearance marks the overview as loaded.
        h.waitUntil { h.shows("1.5 KB") }
        val s = h.screen()
        // The dump quotes view texts. "2 人" counts the admin and the seeded member, and "1 张" is
        // the photo in the recycle bin.
        assertTrue(s, s.contains("共 2 名成员") && s.contains("\"2 人\"") && s.contains("\"1 张\""))
        h.tap("团队照片回收站")
        // The recycle bin is the album screen opened with the recycle filter.
        assertTrue(h.activity is AlbumActivity && h.activity.intent.getStringExtra("filter") == "recycle")
        for ((row, screen) in listOf("团队组织架构" to OrgActivity::class.java, "成员管理" to MembersActivity::class.java,
                "权限管理" to PermissionsActivity::class.java)) {
            // Each row of the overview opens its own screen, and back returns to the overview
            // before the next row is tapped.
            h.back(); h.tap(row); assertEquals(screen, h.activity.javaClass)
        }
    }

    @Test fun orgTreeAddRenameMoveDeleteAndMoveMembers() = Harness.start().use { h ->
        h.adminWithTeam()
        h.drawer("团队管理"); h.tap("团队组织架构")
        // a new top node, then the same name again is refused
        for (i in 1..2) { h.tap("btnFab"); h.type("如：Z1 分散区", "Z3 片区"); h.tap("保存") }
        h.waitUntil { h.shows("同一上级下已有「Z3 片区」") }
        // Only one node with that name may exist on the server afterwards.
        assertEquals(1, api { fetchOrg().getOrThrow() }.count { it.name == "Z3 片区" })
        h.tap("Z3 片区 ···"); h.tap("重命名"); h.type("如：Z1 分散区", "Z3 新区"); h.tap("保存")
        h.waitUntil { h.shows("Z3 新区") }
        h.tap("Z3 新区 ···"); h.tap("新增子节点"); h.type("如：阳春镇班组", "班组C"); h.tap("保存")
        h.waitUntil { node("班组C").parentId == node("Z3 新区").id }
        // Moving down and then up swaps the order values with the sibling Z2 区.
        h.tap("Z1 公司 ···"); h.tap("下移"); h.settle()
        assertTrue(node("Z1 公司").order > node("Z2 区").order)
        h.tap("Z1 公司 ···"); h.tap("上移"); h.settle()
        assertTrue(node("Z1 公司").order < node("Z2 区").order)
        // the ungrouped row moves its members into a node, a member row moves one out again
        h.tap("未分组（2 人）"); h.tap("班组A")
        h.waitUntil { member("13900000001").orgId == node("班组A").id }
        h.tap("班组A"); h.tap("· 张三"); h.tap("移出（未分组）")
        h.waitUntil { member("13900000001").orgId == "" }
        h.tap("班组A ···"); h.tap("把成员移入此节点"); h.tap("张三（巡检员）")
        h.waitUntil { member("13900000001").orgId == node("班组A").id }
        // Deleting a parent node does not delete its children: 班组A is lifted to top level, with an
        // empty parentId.
        h.tap("Z1 公司 ···"); h.tap("删除该节点"); h.tap("确认删除")
        h.waitUntil { api { fetchOrg().getOrThrow() }.none { it.name == "Z1 公司" } }
        assertEquals("", node("班组A").parentId)
    }

    @Test fun teamInfoIsReadOnlyWithMemberDialAndOnlyOwnTeam() = Harness.start().use { h ->
        h.adminWithTeam()
        api {
            createMember("13900000002", "李四", "Pass1234", "member", node("班组A").id)
            createMember("13900000003", "王五", "Pass1234", "member", node("Z2 区").id)
            clearLogin()
        }
        h.logIn("13900000002", "Pass1234")
        h.drawer("团队信息")
        h.waitUntil { h.shows("班组A") }
        // A member sees no add button and no node menus. Another team's node also stays hidden
        // while cross-team viewing is off.
        assertFalse(h.screen().contains("btnFab") || h.screen().contains("···") || h.screen().contains("Z2 区"))
        // The title shows the top of the member's own branch.
        assertEquals("Z1 公司", h.view("tvNavTitle").let { (it as android.widget.TextView).text.toString() })
        h.tap("班组A"); h.tap("· 李四")
        assertTrue(h.shows("电话：13900000002") && h.shows("所属：Z1 公司 / 班组A"))
        // The dial intent is detected only through what is printed to standard output, so
        // System.out is swapped for the tap and restored in finally.
        val out = ByteArrayOutputStream(); val stdout = System.out
        System.setOut(PrintStream(out, true))
        try { h.tap("拨打电话") } finally { System.setOut(stdout) }
        assertTrue(out.toString(), out.toString().contains("android.intent.action.DIAL"))
    }

    @Test fun membersAddEditDisableResetDelete() = Harness.start().use { h ->
        h.adminWithTeam()
        h.drawer("团队管理"); h.tap("成员管理")
        h.waitUntil { h.shows("张三") }
        // add into 班组A through the tree picker; the toast tells the initial password
        h.tap("btnFab"); h.type("手机号", "13900000009"); h.type("姓名", "赵六")
        // The picker starts collapsed, so the parent is expanded before the child is chosen.
        h.tap("未分组"); h.tap("展开 Z1 公司"); h.tap("班组A")
        assertTrue(h.shows("Z1 公司 / 班组A"))
        h.tap("保存")
        h.waitUntil { h.toasts.any { it.startsWith("已创建 赵六（初始密码 ") } }
        // The generated password is cut from the toast: the text after "初始密码 ", minus the closing
        // bracket.
        val pwd = h.toasts.last { it.startsWith("已创建") }.substringAfter("初始密码 ").removeSuffix("）")
        assertEquals(node("班组A").id, member("13900000009").orgId)
        // Logging in with the cut-out password proves that the toast shows the real one.
        assertTrue(api { login("13900000009", pwd) }.ok)
        // edit name and move to 未分组 (warned)
        h.waitUntil { h.shows("Z1 公司 / 班组A（1 人）") }
        h.tap("赵六"); h.tap("编辑"); h.type("姓名", "赵六六")
        // Moving a member to 未分组 saves but also warns that they will lose the team's photos.
        h.tap("Z1 公司 / 班组A"); h.tap("未分组"); h.tap("保存")
        h.waitUntil { h.toasts.contains("已保存") }
        assertTrue(h.toasts.contains("已移到未分组：该成员将不再属于「班组A」，看不到团队照片。"))
        assertEquals("赵六六" to "", member("13900000009").let { it.name to it.orgId })
        h.tap("赵六六"); h.tap("重置密码"); h.type("新密码", "Newpass99"); h.tap("重置")
        h.waitUntil { h.toasts.contains("密码已重置") }
        assertTrue(api { login("13900000009", "Newpass99") }.ok)
        h.tap("赵六六"); h.tap("停用")
        // Disabling shows on the row and is stored on the server as the disabled flag.
        h.waitUntil { h.shows("已停用") }
        assertTrue(member("13900000009").disabled)
        h.tap("赵六六"); h.tap("删除"); h.tap("确认删除")
        h.waitUntil { h.toasts.contains("已删除") }
        assertTrue(api { fetchMembers().getOrThrow() }.none { it.phone == "13900000009" })
        // the chosen node is deleted by someone else before saving: nothing is created
        h.tap("btnFab"); h.type("手机号", "13900000010"); h.tap("未分组"); h.tap("Z2 区")
        // The chosen node is deleted on the server while the form is still open.
        api { deleteOrgNode(node("Z2 区").id).getOrThrow() }
        h.tap("保存")
        // Saving then fails with the missing-node message, and no member is created.
        h.waitUntil { h.toasts.contains("选中的组织节点在服务端已不存在，请重新选择。") }
        assertTrue(api { fetchMembers().getOrThrow() }.none { it.phone == "13900000010" })
    }

    @Test fun roleChangedFromTheMembersScreen() = Harness.start().use { h ->
        h.adminWithTeam()
        h.drawer("团队管理"); h.tap("成员管理"); h.tap("tvNavRight")
        assertEquals(MemberRolesActivity::class.java, h.activity.javaClass)
        h.type("搜索姓名或手机号", "张三")
        // The search counts all members (2) and the ones matching (1).
        assertTrue(h.shows("共 2 人，匹配 1 人"))
        h.tap("13900000001"); h.tap("区域（团队）负责人")
        h.waitUntil { h.toasts.contains("张三 已设为区域（团队）负责人") }
        // The chosen role is stored on the server as "team".
        assertEquals("team", member("13900000001").role)
    }

    @Test fun photoScopesAndCrossTeamGoToTheServer() = Harness.start().use { h ->
        h.adminWithTeam()
        h.drawer("团队管理"); h.tap("权限管理")
        h.tap("照片查看权限"); h.tap("自己的照片")
        // Each choice is sent to the server, so the test waits for the server value rather than
        // the screen.
        h.waitUntil { settings().memberPhotoScope == "self" }
        h.tap("照片删除权限"); h.tap("不可删除任何照片")
        h.waitUntil { settings().memberPhotoDeleteScope == "none" }
        h.tap("成员能否看到其他团队的信息")
        h.waitUntil { settings().memberCrossTeam }
        // read back on a fresh visit
        h.back(); h.tap("权限管理")
        val s = h.screen()
        assertTrue(s, s.contains("自己的照片") && s.contains("不可删除任何照片") && s.contains("已放开"))
        // the member's album and team info follow: only own photos, other teams visible
        api {
            createMember("13900000002", "李四", "Pass1234", "member", node("班组A").id)
            // The photo is uploaded by the admin, who is still the API's session at this point.
            uploadPhoto(ByteArray(64), "a.jpg", "", "", null, null, "", "", false, "", 0)
            clearLogin()
        }
        h.back(); h.back(); h.logIn("13900000002", "Pass1234")
        // With the scope set to own photos, the member's photo list is empty after logging in.
        assertTrue(api { fetchPhotos().getOrThrow() }.isEmpty())
        h.drawer("团队信息")
        // Cross-team viewing is now on, so the member sees Z2 区 in team info.
        h.waitUntil { h.shows("Z2 区") }
    }
}
