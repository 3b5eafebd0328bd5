/*
 * Drives one screen that logs in, creates an account or joins a team, depending on the mode chosen
 * in onCreate and switched by tvSwitch. applyMode shows and hides fields for the current mode, and
 * the password and invite text watchers feed refreshPassRules and onInviteChanged. The invite
 * lookup caches its result in inviteInfo, which resolveInvite reuses at submit time. submit runs
 * one coroutine per press, sets the submitting flag that keeps the button disabled, and may
 * suspend on the confirmJoin dialog before calling login, register or joinTeam. Successful paths
 * end in afterTeamReady, which writes Prefs, refreshes the site list and scopes, then finishes the
 * page.
 */
package com.zj.sitecamera.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.App
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityLoginBinding
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 登录 / 创建账号 / 加入团队 三合一。
 * 登录与完善信息合并为一步：成功即同步站点后关闭本页。
 */
class LoginActivity : BaseActivity() {

    /**
     * EXTRA_JOIN, when true, overrides EXTRA_MODE. MODE_* values are matched in applyMode and
     * submit, where any value other than 0 or 1 falls into the join branch.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_LOGIN = 0
        const val MODE_CREATE = 1
        const val MODE_JOIN = 2
        const val EXTRA_JOIN = "join_mode"
        /**
         * Minimum trimmed invite length before a lookup starts; longer codes are still looked up.
         */
        private const val INVITE_LEN = 4
    }

    /**
     * Assigned at the top of onCreate, before any listener that reads it can fire.
     */
    private lateinit var binding: ActivityLoginBinding

    // mode: 0=登录, 1=创建账号(可顺带填邀请码), 2=加入团队(补填邀请码)
    private var mode = MODE_CREATE

    // 邀请码查询：输入时实时查询（新输入取消旧查询），确认弹窗复用
    private var lookupJob: Job? = null
    /**
     * Last successful lookup result. It is dropped once the invite text no longer equals its code,
     * and resolveInvite both reads and refills it.
     */
    private var inviteInfo: ApiClient.InviteInfo? = null
    /**
     * True from the moment submit launches its coroutine until resetSubmit; while set,
     * updateSubmitEnabled forces the button off.
     */
    private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.etPhone.setText(Prefs.userPhone)

        // The boolean join flag wins. Otherwise the int extra is used, defaulting to create when
        // absent.
        mode = if (intent.getBooleanExtra(EXTRA_JOIN, false)) MODE_JOIN
        else intent.getIntExtra(EXTRA_MODE, MODE_CREATE)

        // tvSwitch is hidden in join mode, so in practice this toggle only alternates between
        // login and create.
        binding.tvSwitch.setOnClickListener {
            mode = if (mode == MODE_LOGIN) MODE_CREATE else MODE_LOGIN
            applyMode()
        }
        binding.btnSubmit.setOnClickListener { submit() }
        binding.btnRandPass.setOnClickListener { fillRandomPass() }
        binding.etPass.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { refreshPassRules() }
        })
        binding.etInvite.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onInviteChanged() }
        })
        applyMode()
        // 布局完成后按随机密码按钮可见性设置密码框右侧留白；按钮隐藏时 padding 归零
        binding.etPass.post { applyPassFieldPadding() }
    }

    /** 密码框 paddingEnd 按 [生成随机密码] 按钮可见性动态化：
     *  可见时留 78dp 给按钮；隐藏后归零，避免文字被截。 */
    private fun applyPassFieldPadding() {
        val d = resources.displayMetrics.density
        // Example: at density 2.75, 78 * 2.75 = 214.5, which toInt truncates to 214 px.
        val want = if (binding.btnRandPass.visibility == View.VISIBLE) (78 * d).toInt() else 0
        // refreshPassRules calls this on every password keystroke, so padding is only reset when
        // the wanted value actually differs.
        if (binding.etPass.paddingEnd != want) {
            binding.etPass.setPaddingRelative(
                binding.etPass.paddingStart, binding.etPass.paddingTop,
                want, binding.etPass.paddingBottom
            )
        }
    }

    // ---------- 邀请码：实时查询，给出"加入哪个组织 / 层级"提示 ----------

    private fun onInviteChanged() {
        val code = binding.etInvite.text.toString().trim()
        // Cancelling first means a slower lookup for an older code can never write its hint after
        // the text has changed.
        lookupJob?.cancel()
        // Example: cached code "AB12" with the field now "AB123" clears the cache, so
        // resolveInvite must query again.
        if (inviteInfo?.code != code) inviteInfo = null
        // Shorter codes only hide the hint. The previous job is already cancelled at this point,
        // so no stale result can reappear.
        if (code.length < INVITE_LEN) {
            binding.tvInviteHint.visibility = View.GONE
            return
        }
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lookupJob = lifecycleScope.launch {
            showInviteHint("正在查询该邀请码…", Hint.WAIT)
            val r = ApiClient.lookupInvite(code)
            // 期间码没变才回写，避免慢请求回来覆盖新输入
            val now = binding.etInvite.text.toString().trim()
            if (now != code) return@launch
            r.onSuccess { info ->
                inviteInfo = info
                // Example: orgPath "A/B/C" is displayed as "A / B / C".
                val path = info.orgPath.replace("/", " / ")
                showInviteHint(
                    "✓ 将加入：${info.display()}\n层级：$path · ${info.expiresAt}",
                    Hint.OK
                )
            }.onFailure { e ->
                showInviteHint("⚠ ${e.message ?: "邀请码查询失败"}", Hint.BAD)
            }
        }
    }

    private enum class Hint { OK, BAD, WAIT }

    private fun showInviteHint(text: String, state: Hint) {
        binding.tvInviteHint.text = text
        // Each state pairs an ARGB text color, converted to Int, with a background drawable.
        val (color, bg) = when (state) {
            Hint.OK -> 0xFF0A3D91.toInt() to R.drawable.bg_invite_ok
            Hint.BAD -> 0xFFB3261E.toInt() to R.drawable.bg_invite_bad
            Hint.WAIT -> 0xFF6B7280.toInt() to R.drawable.bg_invite_wait
        }
        binding.tvInviteHint.setTextColor(color)
        binding.tvInviteHint.setBackgroundResource(bg)
        binding.tvInviteHint.visibility = View.VISIBLE
    }

    /**
     * 取本次提交可用的邀请码信息：优先用实时查询已缓存的，否则现查一次。
     * 查询失败（无效/过期）返回 null 并已 toast。
     */
    private suspend fun resolveInvite(code: String): ApiClient.InviteInfo? {
        val cached = inviteInfo
        // A cache hit needs an exact match with the trimmed code passed in by submit.
        if (cached != null && cached.code == code) return cached
        // On failure the error is shown and null is returned, so the also block is skipped and the
        // cache stays as it was. On success the result is cached for a repeat submit.
        return ApiClient.lookupInvite(code).getOrElse { e ->
            toast(e.message ?: "邀请码无效")
            null
        }?.also { inviteInfo = it }
    }

    /** 加入前弹窗确认，列出"层级 + 邀请码"。确认→true。 */
    private suspend fun confirmJoin(info: ApiClient.InviteInfo): Boolean =
        suspendCancellableCoroutine { cont ->
            val msg = buildString {
                // The hierarchy line is left out when orgPath is blank; the code line is always
                // present.
                if (info.orgPath.isNotBlank()) {
                    append("层级：").append(info.orgPath.replace("/", " / ")).append("\n")
                }
                append("邀请码：").append(info.code)
                append("\n\n加入后，你的站点库、团队相册和照片归属都会跟着这个团队走；之后管理员仍可把你调到别的部门。")
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle("确认加入「${info.display()}」？")
                .setMessage(msg)
                .setPositiveButton("确认加入", ResumeTrueOnClick(cont))
                .setNegativeButton("取消", ResumeFalseOnClick(cont))
                .setOnCancelListener(ResumeFalseOnCancel(cont))
                .create()
            // The dismiss listener is attached to the created dialog rather than the builder, in
            // addition to the button and cancel listeners.
            dialog.setOnDismissListener(ResumeFalseOnDismiss(cont))
            dialog.show()
            // If the coroutine is cancelled while waiting, for example when lifecycleScope ends,
            // the dialog is handed to DismissOnCancellation.
            cont.invokeOnCancellation(DismissOnCancellation(dialog))
        }

    /** 「姓名」与「邀请码」要么两个都填、要么两个都空 —— 半填无法处理。 */
    private fun pairErr(): String? {
        val name = binding.etName.text.toString().trim()
        val invite = binding.etInvite.text.toString().trim()
        // Runs in every mode. In login mode applyMode clears both fields, so the check passes
        // there.
        return when {
            name.isNotEmpty() && invite.isEmpty() -> "填了姓名就要把邀请码也填上，或者两个都留空"
            name.isEmpty() && invite.isNotEmpty() -> "填了邀请码就要把姓名也填上，或者两个都留空"
            else -> null
        }
    }

    /** 密码必须 ≥8 位且同时含字母和数字。 */
    private fun passLenOk(p: String) = p.length >= 8
    /**
     * isLetter also accepts non-Latin letters, so a Chinese character counts as the letter part.
     */
    private fun passMixOk(p: String) = p.any { it.isLetter() } && p.any { it.isDigit() }
    private fun passOk(p: String) = passLenOk(p) && passMixOk(p)

    // 规则：长度 / 混合 两项即时提示，不达标标灰，达标标绿。
    private fun refreshPassRules() {
        val p = binding.etPass.text?.toString() ?: ""
        val okLen = passLenOk(p)
        val okMix = passMixOk(p)
        val pending = ContextCompat.getColor(this, R.color.sub)
        val ok = ContextCompat.getColor(this, R.color.green)
        binding.tvRuleLen.text = (if (okLen) "✓ " else "○ ") + "密码 8 位或以上"
        binding.tvRuleLen.setTextColor(if (okLen) ok else pending)
        binding.tvRuleMix.text = (if (okMix) "✓ " else "○ ") + "同时包含字母和数字"
        binding.tvRuleMix.setTextColor(if (okMix) ok else pending)
        // 密码框的 paddingEnd 由按钮可见性动态撑开
        applyPassFieldPadding()
        updateSubmitEnabled()
    }

    private fun updateSubmitEnabled() {
        if (submitting) {
            binding.btnSubmit.isEnabled = false
            return
        }
        // The password rule only gates the button when the password field is shown outside login
        // mode. Login mode, and join mode with a saved token, are always enabled unless a submit
        // is running.
        val hasPass = mode != MODE_LOGIN && binding.tilPass.visibility == View.VISIBLE
        binding.btnSubmit.isEnabled = !hasPass || passOk(binding.etPass.text?.toString() ?: "")
    }

    // 生成 10 位随机密码（必含字母+数字）→ 填入框内（明文便于记录）并自动同时校验、按钮随之解锁
    private fun fillRandomPass() {
        val chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789" // 去掉易混的 l I O 0 1
        val r = SecureRandom()
        val pw = CharArray(10) { chars[r.nextInt(chars.length)] }
        // This alphabet is chars without its digits (49 letters). Slot 0 gets a guaranteed letter
        // and slot 1 a guaranteed digit.
        pw[0] = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ"[r.nextInt(49)] // 至少一个字母
        pw[1] = "23456789"[r.nextInt(8)]                                            // 至少一个数字
        // A Fisher–Yates shuffle moves the guaranteed letter and digit away from the first two
        // positions.
        for (i in pw.indices.reversed()) { val j = r.nextInt(i + 1); val t = pw[i]; pw[i] = pw[j]; pw[j] = t }
        val s = String(pw)
        binding.etPass.setText(s)
        // Shows the password as plain text; nothing here restores masking afterwards.
        binding.etPass.transformationMethod = null
        binding.etPass.setSelection(s.length)
        binding.btnRandPass.text = "换一个"
        toast("已生成随机密码 $s")
        // A generated password is 10 characters with at least one letter and one digit, so passOk
        // holds and the button unlocks.
        refreshPassRules()
    }

    private fun applyMode() {
        // Login mode also clears the invite text below, which fires the watcher again and hides
        // the hint.
        onInviteChanged() // 重新评估加入提示可见性
        when (mode) {
            MODE_LOGIN -> {
                binding.tvTitle.text = "登录团队"
                binding.tvSubtitle.text = "成员登录后自动同步后台的站点台账；站点和成员信息统一在团队后台维护。"
                binding.llOptHead.visibility = View.GONE
                binding.tilName.visibility = View.GONE
                binding.tilInvite.visibility = View.GONE
                binding.etName.setText(""); binding.etInvite.setText("")
                binding.btnRandPass.visibility = View.GONE
                binding.tilPhone.visibility = View.VISIBLE
                binding.tilPass.visibility = View.VISIBLE
                binding.llPassRules.visibility = View.GONE
                binding.btnSubmit.text = "登 录"
                binding.tvSwitch.visibility = View.VISIBLE
                binding.tvSwitch.text = "没有账号？创建新账号"
            }
            MODE_CREATE -> {
                binding.tvTitle.text = "创建账号"
                binding.tvSubtitle.text = "用手机号和密码创建账号。有邀请码就顺手填在下面，一次完成建号和入团；没有也可以先建号，之后再加入。"
                binding.llOptHead.visibility = View.VISIBLE
                binding.tilName.visibility = View.VISIBLE
                binding.tilInvite.visibility = View.VISIBLE
                binding.btnRandPass.visibility = View.VISIBLE
                binding.btnSubmit.text = "创 建 账 号"
                binding.tilPhone.visibility = View.VISIBLE
                binding.tilPass.visibility = View.VISIBLE
                binding.llPassRules.visibility = View.VISIBLE
                binding.tvSwitch.visibility = View.VISIBLE
                binding.tvSwitch.text = "已有账号？直接登录"
            }
            else -> {
                binding.tvTitle.text = "加入团队"
                binding.tvSubtitle.text = "填管理员给你的邀请码和你的姓名即可加入；加入后自动同步站点台账。"
                binding.llOptHead.visibility = View.GONE
                binding.tilName.visibility = View.VISIBLE
                binding.tilInvite.visibility = View.VISIBLE
                binding.btnRandPass.visibility = View.GONE
                // Without a saved token, joining also creates the account, so phone, password and
                // rules are shown. With a token they are hidden and updateSubmitEnabled stops
                // checking the password.
                val noToken = Prefs.token.isBlank()
                binding.tilPhone.visibility = if (noToken) View.VISIBLE else View.GONE
                binding.tilPass.visibility = if (noToken) View.VISIBLE else View.GONE
                binding.llPassRules.visibility = if (noToken) View.VISIBLE else View.GONE
                binding.btnSubmit.text = "加 入 团 队"
                binding.tvSwitch.visibility = View.GONE
            }
        }
        // Must come after the visibility changes, because updateSubmitEnabled reads tilPass
        // visibility.
        refreshPassRules()
    }

    private fun submit() {
        // Fields are read once on the main thread before launching, so edits made while the
        // request runs are ignored. The password is deliberately not trimmed.
        val phone = binding.etPhone.text.toString().trim()
        val pass = binding.etPass.text.toString()
        val invite = binding.etInvite.text.toString().trim()
        val name = binding.etName.text.toString().trim()
        // 姓名 / 邀请码 要么两个都填、要么都空
        pairErr()?.let { toast(it); return }

        // Set before launch, so a second tap cannot start a parallel submit.
        submitting = true
        updateSubmitEnabled()
        lifecycleScope.launch {
            when (mode) {
                MODE_LOGIN -> {
                    if (phone.isBlank() || pass.isBlank()) {
                        toast("手机号和密码要填"); resetSubmit(); return@launch
                    }
                    // 若填了邀请码，先查清是哪个组织
                    val info = if (invite.isNotEmpty()) resolveInvite(invite) else null
                    // An invite that fails to resolve stops the login before any request.
                    // resolveInvite has already shown the reason.
                    if (invite.isNotEmpty() && info == null) { resetSubmit(); return@launch }
                    val r = ApiClient.login(phone, pass)
                    if (!r.ok) { toast(r.error); resetSubmit(); return@launch }
                    // The token is saved straight after a successful login, so joinTeam below runs
                    // after it has been stored.
                    Prefs.token = r.token
                    if (info == null) {
                        // 单纯登录
                        resetSubmit()
                        afterTeamReady(phone, r.name, r.role, token = r.token, team = r.team, orgId = r.orgId, orgPath = r.orgPath)
                        return@launch
                    }
                    // 已登录，再决定是否加入
                    if (r.orgId.isNotBlank()) {
                        // 已在团队：忽略邀请码，提示已在哪个组织
                        val where = r.orgPath.ifBlank { r.team }
                        resetSubmit()
                        toast("你已在「$where」，无需再填邀请码；如需换团队请联系管理员")
                        afterTeamReady(phone, r.name, r.role, token = r.token, team = r.team, orgId = r.orgId, orgPath = r.orgPath)
                        return@launch
                    }
                    // Declining the dialog still completes the plain login.
                    if (!confirmJoin(info)) {
                        resetSubmit()
                        afterTeamReady(phone, r.name, r.role, token = r.token, team = r.team, orgId = r.orgId, orgPath = r.orgPath)
                        return@launch
                    }
                    ApiClient.joinTeam(invite, name).onSuccess { orgName ->
                        resetSubmit()
                        // Uses the typed name rather than r.name. No orgId or orgPath is passed,
                        // so afterTeamReady keeps the existing values.
                        afterTeamReady(phone, name, r.role, token = r.token, team = orgName)
                    }.onFailure { e ->
                        resetSubmit()
                        toast("已登录，但入团失败：${e.message ?: "未知错误"}")
                        afterTeamReady(phone, r.name, r.role, token = r.token, team = r.team, orgId = r.orgId, orgPath = r.orgPath)
                    }
                }
                MODE_CREATE -> {
                    if (phone.isBlank() || pass.isBlank()) {
                        toast("手机号和密码要填"); resetSubmit(); return@launch
                    }
                    if (!passOk(pass)) {
                        toast("密码需 8 位以上，且同时包含字母和数字"); resetSubmit(); return@launch
                    }
                    // 邀请码可选：若填了，先查清是哪个组织；查不到就不建号
                    val info = if (invite.isNotEmpty()) resolveInvite(invite) else null
                    if (invite.isNotEmpty() && info == null) { resetSubmit(); return@launch }
                    // The account is created without an invite. Joining is a separate step after
                    // the dialog, so declining leaves the account in place without a team.
                    val r = ApiClient.register(phone, pass, "", "")
                    if (!r.ok) { toast(r.error); resetSubmit(); return@launch }
                    Prefs.token = r.token
                    // Written here because the finish paths below skip afterTeamReady.
                    Prefs.userPhone = phone
                    if (name.isNotBlank()) Prefs.userName = name
                    Prefs.userRole = "member"
                    if (info == null) {
                        // 单纯建号：提示回主菜单再加入团队
                        toast("账号已创建。回到主菜单点「加入团队」，填邀请码加入团队")
                        // The page closes without resetSubmit; the button stays disabled until
                        // then.
                        finish()
                        return@launch
                    }
                    if (!confirmJoin(info)) {
                        toast("账号已创建，未加入团队；之后可在主菜单「加入团队」里补")
                        finish()
                        return@launch
                    }
                    ApiClient.joinTeam(invite, name).onSuccess { orgName ->
                        resetSubmit()
                        afterTeamReady(phone, name, "member", token = r.token, team = orgName)
                    }.onFailure { e ->
                        resetSubmit()
                        toast("账号已创建，但入团失败：${e.message ?: "未知错误"}")
                        finish()
                    }
                }
                else -> {
                    // 补填邀请码 + 姓名；未登录时顺带建号
                    if (invite.isBlank() || name.isBlank()) { toast("邀请码和姓名都要填"); resetSubmit(); return@launch }
                    val info = resolveInvite(invite) ?: run { resetSubmit(); return@launch }
                    // In join mode confirmation comes before any account is created, unlike create
                    // mode.
                    if (!confirmJoin(info)) { resetSubmit(); return@launch }
                    if (Prefs.token.isBlank()) {
                        if (phone.isBlank() || pass.isBlank()) {
                            toast("还没有账号：请同时填手机号和密码（8 位以上，含字母和数字）")
                            resetSubmit(); return@launch
                        }
                        if (!passOk(pass)) {
                            toast("密码需 8 位以上，且同时包含字母和数字"); resetSubmit(); return@launch
                        }
                        // Registers and joins in one call with the invite and name, so no separate
                        // joinTeam follows.
                        val r = ApiClient.register(phone, pass, invite, name)
                        resetSubmit()
                        if (r.ok) {
                            // 建号同时入团，拿到 token
                            afterTeamReady(phone, name, "member", token = r.token, team = r.team, orgId = r.orgId, orgPath = r.orgPath)
                        } else {
                            toast(r.error)
                        }
                        return@launch
                    }
                    // 已经在团队：本地先拦一道，避免无谓请求
                    if (Prefs.userOrgId.isNotBlank()) {
                        val where = Prefs.teamPath.ifBlank { Prefs.areaName }
                        resetSubmit()
                        toast("你已在「$where」，如需换团队请联系管理员")
                        return@launch
                    }
                    ApiClient.joinTeam(invite, name).onSuccess { orgName ->
                        resetSubmit()
                        // No token is passed, so the saved token is kept; role falls back to
                        // "member" when none is stored.
                        afterTeamReady(Prefs.userPhone, name, Prefs.userRole.ifBlank { "member" }, team = orgName)
                    }.onFailure { e ->
                        resetSubmit()
                        toast(e.message ?: "加入失败")
                    }
                }
            }
        }
    }

    private fun resetSubmit() {
        submitting = false
        updateSubmitEnabled()
    }

    /** 登录 / 入团 成功后：写入 Prefs → 同步站点台账 → 关闭本页。 */
    private suspend fun afterTeamReady(phone: String, name: String, role: String, token: String? = null, team: String = "", orgId: String = "", orgPath: String = "") {
        // Blank arguments never overwrite stored values, except role, which is reset to "member"
        // when blank.
        if (!token.isNullOrBlank()) Prefs.token = token
        Prefs.userPhone = phone
        Prefs.userName = name.ifBlank { Prefs.userName }
        Prefs.userRole = role.ifBlank { "member" }
        // 团队名优先（入团/登录已带回）；否则保留现有
        if (team.isNotBlank()) Prefs.areaName = team
        if (orgId.isNotBlank()) Prefs.userOrgId = orgId
        if (orgPath.isNotBlank()) Prefs.teamPath = orgPath
        // inspectorName follows the stored user name whenever it is non-blank.
        if (Prefs.userName.isNotBlank()) Prefs.inspectorName = Prefs.userName

        toast("成功，正在同步站点台账…")
        // A failed fetch is ignored, and an empty list leaves the local table and lastSync
        // untouched. Otherwise the table is cleared and fully replaced.
        ApiClient.fetchLocations().onSuccess { list ->
            if (list.isNotEmpty()) {
                val dao = App.db.locationDao()
                dao.clear(); dao.insertAll(list)
                // Stored at minute precision with a Chinese locale.
                Prefs.lastSync = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
                toast("站点台账已同步 ${list.size} 个站点")
            }
        }
        // 拉一次照片查看/删除范围
        ApiClient.fetchLocStats().onSuccess { s ->
            Prefs.photoViewScope = s.viewScope
            Prefs.photoDeleteScope = s.deleteScope
        }
        // Runs after both requests return, whatever their outcome, so the page always closes here.
        finish()
    }

    /**
     * Every message uses the long duration.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
