/*
 * Runs ApiClient calls against a local TeamServer started for each test instance, one test per
 * operation family. Prefs.cloudUrl and Prefs.token are the only link between client and server:
 * pointAtServer aims the client and clears the token, and admin, member and logIn swap the token,
 * so the order of those calls decides who each request acts as. api wraps each suspend call in
 * runBlocking, and code reads the HTTP status from a failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.util.TemplateStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client's own ApiClient calls against the replacement team server, one per operation family. */
@RunWith(RobolectricTestRunner::class)
class TeamServerCallsTest {

    private val server = TeamServer.start()
    /**
     * 300 known bytes, each its index times 7, so downloads can be compared byte for byte.
     */
    private val bytes = ByteArray(300) { (it * 7).toByte() }

    @Before fun pointAtServer() { Prefs.cloudUrl = server.baseUrl; Prefs.token = "" }
    /**
     * Stops the server made for this instance; JUnit builds a new instance, and so a new server,
     * for every test.
     */
    @After fun stopServer() = server.stop()

    private fun <T> api(block: suspend ApiClient.() -> T): T = runBlocking { ApiClient.block() }
    /**
     * Casts the failure to ApiException, so it only suits a failed Result of that type.
     */
    private fun code(r: Result<*>) = (r.exceptionOrNull() as ApiClient.ApiException).code

    /** Logs in and keeps the token, as the login screen does. */
    private fun logIn(phone: String, password: String = "abc12345"): ApiClient.LoginResult =
        api { login(phone, password) }.also { assertTrue(it.error, it.ok); Prefs.token = it.token }
    private fun admin() = logIn(TeamServer.DEFAULT_ADMIN_PHONE, TeamServer.DEFAULT_ADMIN_PASSWORD)
    /**
     * member leaves the admin token in Prefs; callers log in as the member next.
     */
    private fun member(phone: String, orgId: String = "") {
        admin(); api { createMember(phone, "成员$phone", "abc12345", "member", orgId) }.getOrThrow()
    }
    /**
     * Every upload sends the same bytes, place 北站, coordinates and taken time; only the file name,
     * code and marked flag vary.
     */
    private fun upload(file: String, code: String = "A1", marked: Boolean = false) = api {
        uploadPhoto(bytes, file, "北站", code, 107.0, 33.0, "汉中", "2026-12-16 09:00:00", marked, "", 0L)
    }

    @Test fun loginTokenAnd401() {
        // A wrong password returns ok=false with a message, not a failed Result.
        assertEquals(false to "手机号或密码错误", api { login(TeamServer.DEFAULT_ADMIN_PHONE, "x") }.let { it.ok to it.error })
        // Without a token, fetchMe fails with an auth error.
        assertTrue(ApiClient.isAuthError(api { fetchMe() }.exceptionOrNull()!!))
        assertEquals("admin", admin().role)
        assertEquals(TeamServer.DEFAULT_ADMIN_PHONE to "admin", api { fetchMe() }.getOrThrow().let { it.phone to it.role })
        // Registering with an empty invite still gives a token, which is then used to read the
        // name back.
        val reg = api { register("13900000001", "abc12345", "", "小李") }
        assertTrue(reg.error, reg.ok)
        Prefs.token = reg.token
        assertEquals("小李", api { fetchMe() }.getOrThrow().name)
        // After the account is deleted, its old token is refused as an auth error.
        admin(); api { deleteMember("13900000001") }.getOrThrow()
        Prefs.token = reg.token
        assertTrue(ApiClient.isAuthError(api { fetchIssues() }.exceptionOrNull()!!))
    }

    /** A member is refused admin reads with 403 (not a login error); site stats fall back to the member's own. */
    @Test fun memberGets403OnAdminCalls() {
        member("13900000002")
        logIn("13900000002")
        val r = api { fetchMembers() }
        // 403 counts as refused, not logged out, so isAuthError is false.
        assertEquals(403, code(r))
        assertFalse(ApiClient.isAuthError(r.exceptionOrNull()!!))
        assertEquals(403, code(api { fetchStats() }))
        // fetchLocStats still answers for a member and reports the scopes in force.
        assertEquals("team" to "own", api { fetchLocStats() }.getOrThrow().let { it.viewScope to it.deleteScope })
    }

    @Test fun membersAndOrgCreatedThenListed() {
        admin()
        api { saveOrgNode("", "一队", "", 0) }.getOrThrow()
        // single holds only because the org tree starts empty on this fresh server.
        val root = api { fetchOrg() }.getOrThrow().single()
        api { saveOrgNode("", "二组", root.id, 1) }.getOrThrow()
        val child = api { fetchOrg() }.getOrThrow().single { it.parentId == root.id }
        assertEquals("二组" to 1, child.name to child.order)
        api { createMember("13900000003", "小王", "abc12345", "member", child.id) }.getOrThrow()
        val m = api { fetchMembers() }.getOrThrow().single { it.phone == "13900000003" }
        assertEquals(listOf("小王", "member", child.id), listOf(m.name, m.role, m.orgId))
        val r = logIn("13900000003")
        // Member login returns the top node as team, the member's own node id and the slash-joined
        // path.
        assertEquals(listOf("一队", child.id, "一队/二组"), listOf(r.team, r.orgId, r.orgPath))
        val (nodes, people) = api { fetchOrgInfo() }.getOrThrow()
        assertEquals(setOf("一队", "二组"), nodes.map { it.name }.toSet())
        assertTrue(people.any { it.phone == "13900000003" && it.orgId == child.id })
    }

    @Test fun sitesAndDirsCreatedThenListed() {
        admin()
        api { saveDir("", "南郑区", "", 0) }.getOrThrow()
        val top = api { fetchDirs() }.getOrThrow().single()
        api { saveDir("", "阳春镇", top.id, 0) }.getOrThrow()
        val town = api { fetchDirs() }.getOrThrow().single { it.parentId == top.id }
        api { saveLocation("A1", "北站", 107.1, 33.2, "汉中", 80, "备注", town.id) }.getOrThrow()
        val site = api { fetchLocations() }.getOrThrow().single()
        assertEquals(listOf("A1", "北站", town.id, "备注"), listOf(site.code, site.name, site.dirId, site.remark))
        // Checked before deletion, while the site still points at the town.
        assertEquals(ApiClient.DirImpact("阳春镇", 0, 1), api { checkDirImpact(town.id) }.getOrThrow())
        val before = api { fetchStats() }.getOrThrow()
        assertEquals(1 to 2, before.locationCount to before.dirCount)
        // Deleting the directory detaches its site (dirId becomes empty) instead of removing it,
        // and the hierarchy fingerprint changes.
        api { deleteDir(town.id) }.getOrThrow()
        assertEquals("", api { fetchLocations() }.getOrThrow().single().dirId)
        assertNotEquals(before.hierFingerprint, api { fetchStats() }.getOrThrow().hierFingerprint)
        assertTrue(api { checkTreeHealth() }.getOrThrow().ok)
        api { deleteLocation("A1") }.getOrThrow()
        assertTrue(api { fetchLocations() }.getOrThrow().isEmpty())
    }

    @Test fun photosUploadedThenListedMarkedMovedAndFetched() {
        admin()
        api { saveLocation("B2", "南站", 107.0, 33.0, "", 100, "") }.getOrThrow()
        upload("p1.jpg")
        val p = api { fetchPhotos() }.getOrThrow().single()
        // Size is compared as text: 300 is the length of bytes.
        assertEquals(listOf("北站", "A1", "2026-12-16 09:00:00", "300"), listOf(p.place, p.code, p.taken, "${p.size}"))
        // The thumbnail and the full file both come back as the exact uploaded bytes.
        assertArrayEquals(bytes, ApiClient.httpBytes(p.thumbUrl, 3000, 3000))
        assertArrayEquals(bytes, ApiClient.httpBytes(ApiClient.photoFileUrl(p.file), 3000, 3000))
        assertEquals(listOf(p.file), api { fetchMinePhotos() }.getOrThrow().map { it.file })
        assertTrue(api { fetchPhotos(marked = true) }.getOrThrow().isEmpty())
        api { photoMark(p.id, true) }.getOrThrow()
        // Date filters include their end days: from and to both 2026-12-16 keep the photo taken
        // that day, while from 2026-12-17 drops it.
        assertEquals(1, api { fetchPhotos(marked = true, from = "2026-12-16", to = "2026-12-16") }.getOrThrow().size)
        assertTrue(api { fetchPhotos(from = "2026-12-17") }.getOrThrow().isEmpty())
        // Moving to B2 also rewrites place to that site's name, 南站.
        api { photoMove(listOf(p.id), "B2") }.getOrThrow()
        assertEquals("南站" to "B2", api { fetchPhotos(place = "B2") }.getOrThrow().single().let { it.place to it.code })
    }

    @Test fun issuesCreatedThenListed() {
        admin()
        val file = api { uploadIssueImage(bytes, "s.jpg") }.getOrThrow()
        // The issue refers to the image by the name uploadIssueImage returned.
        val saved = api { saveIssue(ApiClient.Issue(title = "漏水", content = "二楼", images = listOf(file))) }.getOrThrow()
        val listed = api { fetchIssues() }.getOrThrow().single()
        // The saved and listed issues are equal, so save returns the stored form.
        assertEquals(saved, listed)
        assertEquals(listOf("漏水", "二楼", file), listOf(listed.title, listed.content) + listed.images)
        assertArrayEquals(bytes, ApiClient.httpBytes(ApiClient.issueImageUrl(file), 3000, 3000))
        // Saving a copy with the same id updates the issue; the later single() shows no second one
        // was added.
        api { saveIssue(listed.copy(fixed = true)) }.getOrThrow()
        assertTrue(api { fetchIssues() }.getOrThrow().single().fixed)
        api { deleteIssue(listed.id) }.getOrThrow()
        assertTrue(api { fetchIssues() }.getOrThrow().isEmpty())
    }

    @Test fun templatesPushedThenFetchedWithAGrowingRev() {
        admin()
        // push returns the new revision, and fetch gives back the exact templates, selected id,
        // revision and level string.
        val rev = api { pushWmTemplates(listOf(TemplateStore.BUILTINS[1]), "t_clock1", "city,dist") }.getOrThrow()
        val st = api { fetchWmTemplates() }.getOrThrow()
        assertEquals(ApiClient.WmServerState(listOf(TemplateStore.BUILTINS[1]), "t_clock1", rev, "city,dist"), st)
        assertTrue(rev > 0)
        // Each push raises the revision.
        assertTrue(api { pushWmTemplates(TemplateStore.BUILTINS, "t_record", "prov,city") }.getOrThrow() > rev)
    }

    /** Member photo scopes: listing (team / self) and delete (none / own); admins see and delete all. */
    @Test fun photoScopesOnListingAndDelete() {
        admin()
        api { saveOrgNode("", "一队", "", 0) }.getOrThrow()
        val team = api { fetchOrg() }.getOrThrow().single().id
        // Both members sit in the team node, so under the starting scopes each sees the other's
        // photo.
        member("13900000004", team); member("13900000005", team)
        logIn("13900000004"); upload("a.jpg")
        logIn("13900000005"); upload("b.jpg")
        // Compares only the part after the last slash, sorted.
        fun ids() = api { fetchPhotos() }.getOrThrow().map { it.file.substringAfterLast('/') }.sorted()
        assertEquals(listOf("a.jpg", "b.jpg"), ids())
        val other = api { fetchPhotos() }.getOrThrow().single { it.by == "13900000004" }.id
        // saveSettings takes the listing scope, then the delete scope: self limits a member to
        // their own photos, and none forbids deleting.
        admin(); api { saveSettings("self", "none") }.getOrThrow()
        logIn("13900000005")
        assertEquals(listOf("b.jpg"), ids())
        assertEquals("own", api { fetchLocStats() }.getOrThrow().viewScope)
        val mine = api { fetchPhotos() }.getOrThrow().single().id
        // With delete scope none, even the member's own photo can't be deleted.
        assertTrue(api { photoDelete(listOf(mine)) }.isFailure)
        admin(); api { saveSettings(memberPhotoDeleteScope = "own") }.getOrThrow()
        logIn("13900000005")
        // Scope own allows only the member's own photos, so the other member's photo gets 403.
        assertEquals(403, code(api { photoDelete(listOf(other)) }))
        api { photoDelete(listOf(mine)) }.getOrThrow()
        // Deleted photos move to the deleted listing rather than disappearing.
        assertEquals(listOf(mine), api { fetchPhotos(deleted = true) }.getOrThrow().map { it.id })
        admin()
        // The admin may delete anyone's photo and restore any, so after this b.jpg lists again
        // while a.jpg stays deleted.
        api { photoDelete(listOf(other)) }.getOrThrow()
        api { photoRestore(listOf(mine)) }.getOrThrow()
        assertEquals(listOf("b.jpg"), ids())
    }
}
