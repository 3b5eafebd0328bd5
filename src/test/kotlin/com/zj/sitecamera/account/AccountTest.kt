/*
 * Walks the account screens through Harness: logging in with empty input, a wrong password and an
 * unreachable server; creating an account and joining a team by invite; then the profile, cache
 * clearing and logout. The helper extensions at the end talk to the team server over raw HTTP to
 * set up admin tokens, sites and invite codes, so the screens start from known server state. Each
 * test starts its own Harness, and success is read from toasts, view text, Prefs and which
 * activity is in front.
 */
package com.zj.sitecamera.account

import android.view.View
import android.widget.TextView
import com.zj.sitecamera.App
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.stubs.Harness
import com.zj.sitecamera.stubs.TeamServer
import com.zj.sitecamera.ui.CameraActivity
import com.zj.sitecamera.ui.LoginActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6-J9: log in, create an account, join a team, profile and log out, from the camera screen's drawer. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Test fun logInWithPhoneAndPassword() = Harness.start().use { h ->
        h.tap("btnMenu"); h.tap("drawerAccount"); h.tap("tvSwitch")
        assertEquals("登录团队", h.text("tvTitle"))
        // Checked on the spot: the toast is read without waiting.
        h.tap("btnSubmit")
        assertEquals("手机号和密码要填", h.toasts.last())
        h.type("etPhone", TeamServer.DEFAULT_ADMIN_PHONE); h.type("etPass", "wrong12345"); h.tap("btnSubmit")
        h.waitUntil { h.toasts.last() == "手机号或密码错误" }
        // Port 9 on the IPv6 loopback makes the connection fail, so the unreachable-server toast
        // appears.
        Prefs.cloudUrl = "http://[::1]:9"
        h.type("etPass", TeamServer.DEFAULT_ADMIN_PASSWORD); h.tap("btnSubmit")
        h.waitUntil { h.toasts.last().startsWith("连不上服务器") }
        // Restores the address; tapping again reuses the password already typed.
        Prefs.cloudUrl = h.server.baseUrl
        h.tap("btnSubmit")
        h.waitUntil { h.activity is CameraActivity }
        assertEquals("admin", Prefs.userRole)
        assertTrue(Prefs.token.isNotBlank())
        h.tap("btnMenu")
        assertEquals("管理员", h.text("tvDrawerName"))
    }

    @Test fun createAccountWithInvite() = Harness.start().use { h ->
        val code = h.invite()
        h.tap("btnMenu"); h.tap("drawerAccount")
        assertEquals("创建账号", h.text("tvTitle"))
        h.type("etPhone", "13900000001"); h.type("etPass", "abcdefgh")
        // A password of letters only fails the mixed rule, so submit stays disabled until
        // btnRandPass fills in one that passes.
        assertFalse(h.view("btnSubmit").isEnabled)
        assertEquals("○ 同时包含字母和数字", h.text("tvRuleMix"))
        h.tap("btnRandPass")
        assertTrue(h.view("btnSubmit").isEnabled)
        h.type("etName", "张工"); h.type("etInvite", code)
        h.waitUntil { h.text("tvInviteHint").startsWith("✓ 将加入：一班") }
        assertTrue(h.text("tvInviteHint").contains("东区运维 / 一班"))
        // Submitting asks for confirmation before joining, and 确认加入 gives it.
        h.tap("btnSubmit"); h.tap("确认加入")
        h.waitUntil { h.activity is CameraActivity }
        // The area is the team's top node, and teamPath is the full node path.
        assertEquals("东区运维", Prefs.areaName)
        assertEquals("东区运维/一班", Prefs.teamPath)
        assertEquals("member", Prefs.userRole)
    }

    @Test fun joinTeamWithInvite() = Harness.start().use { h ->
        val code = h.invite()
        h.tap("btnMenu"); h.tap("drawerAccount")
        // No invite here: the account is created without a team, and the join happens afterwards
        // from the drawer.
        h.type("etPhone", "13900000002"); h.tap("btnRandPass"); h.tap("btnSubmit")
        h.waitUntil { h.activity is CameraActivity }
        assertTrue(h.toasts.last().startsWith("账号已创建"))
        h.tap("btnMenu"); h.tap("加入团队")
        assertEquals("加入团队", h.text("tvTitle"))
        // Only the invite and name are asked for, so the password field is gone.
        assertEquals(View.GONE, h.activity.findViewById<View>(com.zj.sitecamera.R.id.tilPass)!!.visibility)
        // An unknown code shows the invalid hint before the valid one is typed.
        h.type("etInvite", "ZZZZZZ")
        h.waitUntil { h.text("tvInviteHint") == "⚠ 邀请码无效" }
        h.type("etInvite", code); h.type("etName", "李工")
        h.waitUntil { h.text("tvInviteHint").startsWith("✓ 将加入：一班") }
        h.tap("btnSubmit"); h.tap("确认加入")
        h.waitUntil { h.activity is CameraActivity }
        h.tap("btnMenu")
        assertEquals("东区运维/一班", h.text("tvDrawerTeamName"))
        assertEquals("李工", h.text("tvDrawerName"))
    }

    @Test fun profileClearCacheAndLogOut() = Harness.start().use { h ->
        val token = h.adminToken()
        h.call("POST", "/api/locations", JSONObject().put("id", "S1").put("name", "北站"), token)
        h.logIn()
        // Logging in pulls that site into the local table.
        assertEquals(1, runBlocking { App.db.locationDao().count() })
        h.tap("btnMenu"); h.tap("drawerAccount")
        assertEquals("管理员", h.text("tvProfileName"))
        assertEquals("管理员", h.text("tvProfileRole"))
        h.view("138****0000")
        // A 2048-byte file in cacheDir must be gone after clearing.
        val cached = File(h.activity.cacheDir, "x.bin").apply { writeBytes(ByteArray(2048)) }
        h.tap("清除本地缓存")
        h.waitUntil { h.toasts.last() == "本地缓存已清除" }
        assertFalse(cached.exists())
        // Logout has a confirm step; afterwards the token is empty and the local site table is
        // empty too.
        h.tap("退出登录"); h.tap("退出")
        h.waitUntil { h.activity is LoginActivity }
        assertEquals("登录团队", h.text("tvTitle"))
        assertEquals("", Prefs.token)
        assertEquals(0, runBlocking { App.db.locationDao().count() })
    }

    @Test fun logOutLeavesNoTeamBehind() = Harness.start().use { h ->
        h.call("POST", "/api/register", JSONObject().put("phone", "13900000003").put("password", "abc12345").put("invite", h.invite()).put("name", "王五"))
        h.logIn("13900000003", "abc12345")
        h.tap("btnMenu")
        assertEquals("东区运维/一班", h.text("tvDrawerTeamName"))
        h.tap("drawerAccount"); h.tap("退出登录"); h.tap("退出")
        h.waitUntil { h.activity is LoginActivity }
        // Goes back from the login screen to the camera, where the drawer must show no team and
        // areaName is cleared.
        h.back(); h.tap("btnMenu")
        assertEquals("未加入团队", h.text("tvDrawerTeamName"))
        assertEquals("", Prefs.areaName)
    }
}

internal fun Harness.text(target: String) = (view(target) as TextView).text.toString()

/** Logs in from the drawer's account entry (create screen, switched to login). */
internal fun Harness.logIn(phone: String = TeamServer.DEFAULT_ADMIN_PHONE, password: String = TeamServer.DEFAULT_ADMIN_PASSWORD) {
    tap("btnMenu"); tap("drawerAccount"); tap("tvSwitch")
    type("etPhone", phone); type("etPass", password); tap("btnSubmit")
    waitUntil { activity is CameraActivity }
}

/** A request to the team server stand-in, as an admin's back office would send it. */
internal fun Harness.call(method: String, path: String, body: JSONObject? = null, token: String = ""): String {
    val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    // X-Token is sent on every request, blank when no token is given.
    c.setRequestProperty("X-Token", token)
    // A body turns on output and is written as the JSON text's bytes.
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
    // A status under 300 reads the body and any other reads the error stream, so callers get the
    // server's reply either way.
    return (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
}

/**
 * Logs the default admin in over HTTP and returns the token field.
 */
internal fun Harness.adminToken(): String = JSONObject(call("POST", "/api/login",
    JSONObject().put("phone", TeamServer.DEFAULT_ADMIN_PHONE).put("password", TeamServer.DEFAULT_ADMIN_PASSWORD))).getString("token")

/** Team 东区运维 with node 一班; returns the node's invite code. */
internal fun Harness.invite(): String {
    val token = adminToken()
    // Creates the team, then 一班 under it through parent_id.
    val team = JSONObject(call("POST", "/api/org", JSONObject().put("name", "东区运维"), token)).getString("id")
    val node = JSONObject(call("POST", "/api/org", JSONObject().put("name", "一班").put("parent_id", team), token)).getString("id")
    val invites = JSONArray(call("GET", "/api/invites", token = token))
    // Picks the invite whose org_id is the new node; first throws if none matches.
    return (0 until invites.length()).map { invites.getJSONObject(it) }.first { it.getString("org_id") == node }.getString("code")
}
