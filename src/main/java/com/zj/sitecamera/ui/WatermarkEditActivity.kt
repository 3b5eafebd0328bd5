/*
 * Edits one watermark template on a single screen and writes each change straight to storage and
 * the active settings. onCreate loads the template named by the id extra, or drafts a new personal
 * one, copies its content keys into the fields buffer and applies it. build() then fills the
 * content layout with rows. Most row handlers change tpl or a Prefs value, call save() to store,
 * select and re-apply the template, and call build() again so labels show the new values. Logo
 * settings live only in Prefs, and for admins they are also pushed to the server from a coroutine.
 */
package com.zj.sitecamera.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.databinding.ActivityWatermarkEditBinding
import com.zj.sitecamera.util.GeoUtil
import com.zj.sitecamera.util.TemplateStore
import com.zj.sitecamera.util.TimeUtil
import com.zj.sitecamera.util.UiKit
import com.zj.sitecamera.util.WatermarkUtil
import com.zj.sitecamera.util.WmTemplate
import kotlinx.coroutines.launch

/** 单个水印的精细编辑页（样式内容相关设置）—— 一个水印一页 */
class WatermarkEditActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra carrying the template id. When it is missing, or TemplateStore.find returns
         * null for it, the page starts a new draft instead.
         */
        const val EXTRA_ID = "tpl_id"
        /**
         * onActivityResult checks this request code, so only the gallery pick started by
         * pickTeamLogoImage is handled.
         */
        private const val REQ_PICK_LOGO = 4801

        /** 把 team_logo 的 base64 还原成 Bitmap，失败返回 null */
        fun decodeLogoBitmap(): android.graphics.Bitmap? {
            return try {
                // The default argument makes a value without the "base64," marker come back as an
                // empty string, which the blank check turns into null. A data-URI value such as
                // the one built in onActivityResult keeps only its payload after the marker.
                val raw = Prefs.teamLogo.substringAfter("base64,", "")
                if (raw.isBlank()) null
                else {
                    // Base64.decode throws on malformed input and decodeByteArray returns null for
                    // bytes that are not an image, so both failure paths end in null.
                    val bytes = android.util.Base64.decode(raw, android.util.Base64.DEFAULT)
                    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (e: Exception) { null }
        }
    }

    /**
     * View binding for the page. It is assigned first in onCreate, before build() reads
     * binding.content.
     */
    private lateinit var binding: ActivityWatermarkEditBinding
    /**
     * Decides the page title and whether the delete button keeps its delete role or becomes the
     * restore button.
     */
    private var isNew = false               // 没找到已有水印即为新增
    /**
     * Working copy of the template. The name watcher and most pickers replace it through copy(),
     * and save() writes it out.
     */
    private lateinit var tpl: WmTemplate      // 内存中的当前水印
    /**
     * Edit buffer of enabled content keys such as "latlng" or "address". save() copies it into
     * tpl.fields. mutableSetOf keeps insertion order, so existing keys stay in place and newly
     * enabled ones go to the end.
     */
    private val fields = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWatermarkEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 编辑已有 → 拷一份进内存编辑；新增 → 用默认值起草
        val existing = intent.getStringExtra(EXTRA_ID)?.let { TemplateStore.find(this, it) }
        // isNew is true both when no id was passed and when the id is not found in the store.
        isNew = existing == null
        // The "m_" prefix is what isTeamTemplate, the delete-button relabel and confirmDelete all
        // test to tell a personal watermark from a team or built-in one. The eight UUID characters
        // make the id unique.
        tpl = existing ?: WmTemplate(
            id = "m_" + java.util.UUID.randomUUID().toString().substring(0, 8),
            name = "我的水印",
            kind = "mine",
            style = "card",
            fields = listOf("latlng", "address", "weather"),
            fontColor = "#FFFFFF",
            bgColor = "#16324F",
            bgAlpha = 80,
            textScale = 100,
            timeFmt = "ymdhmsw"
        )
        // 拷一份选项进入编辑缓冲
        fields.clear(); fields.addAll(tpl.fields)
        // The template is applied to the settings as soon as the page opens, before any edit is
        // made.
        tpl.applyToPrefs()

        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        // Example titles: a new draft gives the add title, and an existing "mine" template gives
        // the edit-my-watermark title. Any other kind gives the team wording.
        findViewById<TextView>(R.id.tvNavTitle).text = if (isNew) "新增水印" else "修改" + (if (tpl.kind == "mine") "我的" else "团队") + "水印"
        findViewById<TextView>(R.id.tvNavRight).visibility = View.GONE
        build()

        binding.btnDone.setOnClickListener {
            // isTeam is read before save(). save() keeps the same id, so the result does not
            // depend on this order.
            val isTeam = isTeamTemplate()
            save()
            // Admins who edit a team template are told the change is local until it is sent out
            // from the watermark panel. Everyone else is told it was saved and enabled.
            toast(if (isTeam && Prefs.isAdmin) "已保存到本机；到水印面板点「下发配置到全团队」后全团队生效" else "已保存并启用「${tpl.name}」")
            finish()
        }
        // save() runs first, so tpl carries the current fields and the time format from Prefs
        // before the preview is drawn.
        binding.btnPreview.setOnClickListener { save(); showPreview() }
        binding.btnDelete.setOnClickListener { confirmDelete() }

        // 团队水印的按钮是「恢复默认」
        if (!isNew && !tpl.id.startsWith("m_")) {
            binding.btnDelete.text = "恢复默认"
            binding.btnDelete.setBackgroundColor(0xFF8E8E93.toInt())
        }
    }

    // ---------- 构建 ----------
    private fun build() {
        // build() empties the container and rebuilds everything, so it can be called again after
        // any change without duplicating rows.
        val c = binding.content; c.removeAllViews()

        // 名称编辑
        UiKit.groupLabel(c, "水印名称")
        val nameCard = UiKit.card(c)
        // Counter under the name field. It starts from the current name length and is updated by
        // the watcher below.
        val nameCount = TextView(this).apply {
            text = "${tpl.name.length}/20"
            textSize = 11.5f
            setTextColor(getColor(R.color.sub))
            setPadding(dp(14), 0, dp(14), dp(10))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        val nameEt = android.widget.EditText(this).apply {
            setText(tpl.name); setSelection(text.length)
            textSize = 15f; setSingleLine(true)
            // The length filter caps input at 20 characters, which matches the "/20" shown by the
            // counter.
            filters = arrayOf(android.text.InputFilter.LengthFilter(20))
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        // 实时字符计数，并把名称写回当前水印
        nameEt.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                nameCount.text = "${s?.length ?: 0}/20"
                // The name is changed only in memory here. It is stored when the next save() runs,
                // which happens on Done, on Preview or on any other edit. build() refills the
                // field from tpl.name, so typed text survives a rebuild.
                tpl = tpl.copy(name = s?.toString().orEmpty())
            }
        })
        nameCard.addView(nameEt); nameCard.addView(nameCount)

        // —— 水印内容 ——
        UiKit.groupLabel(c, "水印内容")
        val contentCard = UiKit.card(c)
        UiKit.row(contentCard, "主题", "水印块的样式", styleLabel(), chevron = true) { pickStyle() }
        // The header row appears only for the "record" style. pickStyle calls build(), so the row
        // appears or disappears right after the style changes.
        if (tpl.style == "record") {
            UiKit.row(contentCard, "表头文字", "工程记录卡顶部标题",
                tpl.header.ifBlank { "工程记录" }, chevron = true) { editHeader() }
        }
        // The time label comes from WatermarkUtil, not from tpl. pickTimeFmt writes
        // Prefs.wmTimeFmt, and save() copies it into tpl.timeFmt.
        UiKit.row(contentCard, "时间", "年月日与时分秒恒显示", WatermarkUtil.timeFmtLabel(), chevron = true) { pickTimeFmt() }
        // The address switch updates the fields buffer through setField. Tapping the row opens the
        // level picker only for admins; other users get a toast.
        UiKit.row(contentCard, "地址", null, addrLabel(),
            chevron = Prefs.isAdmin, switchOn = fields.contains("address"), swEnabled = false,
            onSwitch = { setField(it, "address") }) {
            if (Prefs.isAdmin) pickAddrLevels() else toast("地址格式由管理员统一设置，已同步到本机")
        }
        // The right-hand text shows the coordinate system currently in Prefs, so it changes after
        // pickCrs rebuilds the page.
        UiKit.row(contentCard, "经纬度", "按当前坐标系烧录", "${Prefs.crs}坐标系 · 度",
            switchOn = fields.contains("latlng"), onSwitch = { setField(it, "latlng") })
        UiKit.row(contentCard, "坐标系", "WGS84 / GCJ02 / CGCS2000 / BD09", Prefs.crs, chevron = true) { pickCrs() }
        UiKit.row(contentCard, "海拔", null,
            switchOn = fields.contains("alt"), onSwitch = { setField(it, "alt") })
        // The chevron is shown only to admins, and only admins can open the picker; other users
        // see the current value and get a toast.
        UiKit.row(contentCard, "位置名称编码", "水印最后一排显示哪些站点信息", placeStyleLabel(),
            chevron = Prefs.isAdmin) {
            if (Prefs.isAdmin) pickPlaceStyle() else toast("由管理员统一设置，已同步到本机")
        }
        UiKit.row(contentCard, "天气", "实时天气，断网用上次缓存",
            switchOn = fields.contains("weather"), onSwitch = { setField(it, "weather") })
        UiKit.row(contentCard, "现场水印", "拍重点照片时多一行 ☆ 重点标记",
            switchOn = fields.contains("mark"), onSwitch = { setField(it, "mark") })
        // The remark text is kept in Prefs.remark, not in the template. The switch only controls
        // whether the "remark" key is in fields.
        UiKit.row(contentCard, "备注", null,
            Prefs.remark.ifBlank { "长按水印编辑备注" }, chevron = true,
            switchOn = fields.contains("remark"), onSwitch = { setField(it, "remark") }) { editRemark() }
        // The inspector name is also kept in Prefs. The switch adds or removes the "signature"
        // key.
        UiKit.row(contentCard, "签名", null,
            Prefs.inspectorName.ifBlank { "未填写" }, chevron = true,
            switchOn = fields.contains("signature"), swEnabled = true,
            onSwitch = { setField(it, "signature") }) { editInspector() }

        // —— 水印外观 ——
        UiKit.groupLabel(c, "水印外观")
        val colorCard = UiKit.card(c)
        UiKit.row(colorCard, "字体颜色", "水印文字的颜色", colorName(tpl.fontColor), chevron = true) { pickFontColor() }
        // colorName returns the raw hex string for colors outside the palette, so a custom color
        // shows as its code.
        UiKit.row(colorCard, "背景色", "透明度 0 时无背景", colorName(tpl.bgColor), chevron = true) { pickBgColor() }
        // Values come from the template fields and are shown with a percent sign; pickAlpha and
        // pickScale write them back.
        UiKit.row(colorCard, "背景透明度", "越低越透明", "${tpl.bgAlpha}%", chevron = true) { pickAlpha() }
        UiKit.row(colorCard, "水印整体大小", "文字与水印块同步缩放", "${tpl.textScale}%", chevron = true) { pickScale() }

        // —— LOGO 徽标 ——
        buildLogoSection(c)
    }

    // ---------- LOGO ----------
    private fun buildLogoSection(c: LinearLayout) {
        // Logo settings are stored in Prefs rather than in tpl, so they are shared by every
        // watermark, not tied to this one.
        UiKit.groupLabel(c, "LOGO（照片右上角）")
        val card = UiKit.card(c)

        val tip = TextView(this).apply {
            text = "徽标按部门 / 区域分别设置，请到电脑后台「水印设置 → LOGO 徽标」配置。\n" +
                "拍照时按所选站点的所属部门自动取图；该部门没设置的，照片右上角留空。"
            textSize = 13f; setTextColor(getColor(R.color.sub))
            setPadding(dp(14), dp(12), dp(14), dp(8))
        }
        card.addView(tip)

        // Non-admins only get a toast and a rebuild that puts the switch back, and Prefs.logoOn is
        // not written. For admins the local switch and rebuild happen before the coroutine starts.
        UiKit.row(card, "显示 LOGO", "总开关：关掉则所有部门都不显示",
            switchOn = Prefs.logoOn, swEnabled = true, onSwitch = { on ->
                if (!Prefs.isAdmin) {
                    toast("LOGO 由管理员统一设置")
                    build()
                } else {
                    Prefs.logoOn = on
                    build()
                    // The coroutine runs on lifecycleScope. It uses the main thread, so the
                    // failure toast can be shown directly, and it is cancelled if the activity is
                    // destroyed first.
                    lifecycleScope.launch { applyLogoSwitch(on, this@WatermarkEditActivity) }
                }
            })
        // 图片 / 不透明度 / 大小：管理员可改，成员端只读
        UiKit.row(card, "LOGO 图片", "从相册选取", if (decodeLogoBitmap() != null) "已设置" else "未设置", chevron = true) { pickTeamLogoImage() }
        // Only admins can open the opacity and size pickers; other users get a toast.
        UiKit.row(card, "LOGO 不透明度", null, "${Prefs.logoAlpha}%", chevron = true) { if (Prefs.isAdmin) pickLogoAlpha() else toast("LOGO 由管理员统一设置") }
        UiKit.row(card, "LOGO 大小", null, "${Prefs.logoSize} dp", chevron = true, isLast = true) { if (Prefs.isAdmin) pickLogoSize() else toast("LOGO 由管理员统一设置") }
    }

    private fun pickTeamLogoImage() {
        // This admin check also covers the image row, which unlike the rows below does not check
        // the role before calling.
        if (!Prefs.isAdmin) { toast("LOGO 由管理员统一设置，成员端只读"); return }
        val i = android.content.Intent(android.content.Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply { type = "image/*" }
        // startActivityForResult throws when no app can handle the pick intent; the exception
        // message is shown in a toast.
        try { startActivityForResult(i, REQ_PICK_LOGO) } catch (e: Exception) { toast("无法打开相册：${e.message}") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results for other request codes are ignored, so the stored logo
        // stays unchanged.
        if (requestCode != REQ_PICK_LOGO || resultCode != RESULT_OK) return
        // A result without a content URI is ignored.
        val uri = data?.data ?: return
        try {
            // 短边超过 200 时等比缩到 200，再转 JPEG 存 base64
            val src = contentResolver.openInputStream(uri).use { android.graphics.BitmapFactory.decodeStream(it) }
                ?: return
            val target = 200
            // The short side decides the scale. Example: an 800×600 image has edge 600 > 200, so
            // scale = 200/600 and the output is 266×200 after truncation. A 150×300 image is kept
            // as is.
            val edge = minOf(src.width, src.height)
            val scaled = if (edge > target) {
                val scale = target.toFloat() / edge
                android.graphics.Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true)
            } else src
            val out = java.io.ByteArrayOutputStream()
            // Quality 85 JPEG, encoded with NO_WRAP so the Base64 text stays on one line.
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
            val b64 = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
            // The "base64," marker in this prefix is what decodeLogoBitmap splits on. The current
            // opacity and size are kept and the logo switch is turned on.
            pushLogo("data:image/jpeg;base64," + b64, Prefs.logoAlpha, Prefs.logoSize, true)
        } catch (e: Exception) {
            toast("图片处理失败：${e.message}")
        }
    }

    /**
     * Every logo change goes through here. Prefs are written and the page is rebuilt for any user,
     * and only admins also send the values to the server.
     */
    private fun pushLogo(logo: String, alpha: Int, size: Int, on: Boolean) {
        Prefs.teamLogo = logo
        Prefs.logoAlpha = alpha; Prefs.logoSize = size; Prefs.logoOn = on
        build()
        if (!Prefs.isAdmin) return
        lifecycleScope.launch { pushLogoRemote(logo, alpha, size, on, this@WatermarkEditActivity) }
    }

    private fun pickLogoAlpha() {
        val label = TextView(this).apply {
            text = "${Prefs.logoAlpha}%"; textSize = 14f; setTextColor(getColor(R.color.blue))
            setPadding(dp(22), dp(8), dp(22), 0)
        }
        val seekBar = android.widget.SeekBar(this).apply {
            // The dialog keeps the opacity at or above 10. Example: a stored 60 becomes progress
            // 50, and confirming with progress 50 stores 60 again.
            max = 90 // 0..90，对应 10% ~ 100%
            // A stored value outside 10..100 is clamped on the slider. The label above it still
            // shows the stored number until the slider is moved.
            progress = (Prefs.logoAlpha - 10).coerceIn(0, max)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply { setMargins(dp(14), 0, dp(14), 0) }
            setPadding(dp(8), 0, dp(8), 0)
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                // Only the label follows the slider. Prefs are written only when a dialog button
                // calls pushLogo.
                override fun onProgressChanged(sb: android.widget.SeekBar?, p: Int, fromUser: Boolean) { label.text = "${p + 10}%" }
                override fun onStartTrackingTouch(s: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(s: android.widget.SeekBar?) {}
            })
        }
        val lay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(label); addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        val hint = TextView(this).apply {
            text = "LOGO 浮在照片右上角，背景是天空/地面，压低一点可以不挡视线（10% ~ 100%）"
            textSize = 11.5f; setTextColor(getColor(R.color.sub))
            setPadding(dp(22), 0, dp(22), dp(10))
        }
        lay.addView(hint)
        // "OK" stores the slider value and the neutral button stores 100. Both keep the current
        // image, size and switch.
        AlertDialog.Builder(this).setTitle("LOGO 不透明度").setView(lay)
            .setPositiveButton("确定") { _, _ -> pushLogo(Prefs.teamLogo, seekBar.progress + 10, Prefs.logoSize, Prefs.logoOn) }
            .setNeutralButton("恢复 100%") { _, _ -> pushLogo(Prefs.teamLogo, 100, Prefs.logoSize, Prefs.logoOn) }
            .show()
    }

    private fun pickLogoSize() {
        val label = TextView(this).apply {
            text = "${Prefs.logoSize} dp"; textSize = 14f; setTextColor(getColor(R.color.blue))
            setPadding(dp(22), dp(8), dp(22), 0)
        }
        val seekBar = android.widget.SeekBar(this).apply {
            // The slider runs from 0 to 96 and is offset by 24. Example: the default 44 dp sits at
            // progress 20, and progress 96 gives 120 dp.
            max = 120 - 24 // 24..120 dp 区间
            progress = (Prefs.logoSize - 24).coerceIn(0, max)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply { setMargins(dp(14), 0, dp(14), 0) }
            setPadding(dp(8), 0, dp(8), 0)
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: android.widget.SeekBar?, p: Int, fromUser: Boolean) { label.text = "${p + 24} dp" }
                override fun onStartTrackingTouch(s: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(s: android.widget.SeekBar?) {}
            })
        }
        val lay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(label); addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        val hint = TextView(this).apply {
            text = "大小按屏幕宽度折算，取景框里看到多大，照片上就是多大（24 ~ 120 dp）"
            textSize = 11.5f; setTextColor(getColor(R.color.sub))
            setPadding(dp(22), 0, dp(22), dp(10))
        }
        lay.addView(hint)
        // "OK" stores the slider value plus 24 and the neutral button stores 44. Both keep the
        // image, opacity and switch.
        AlertDialog.Builder(this).setTitle("LOGO 显示大小").setView(lay)
            .setPositiveButton("确定") { _, _ -> pushLogo(Prefs.teamLogo, Prefs.logoAlpha, seekBar.progress + 24, Prefs.logoOn) }
            .setNeutralButton("恢复 44 dp") { _, _ -> pushLogo(Prefs.teamLogo, Prefs.logoAlpha, 44, Prefs.logoOn) }
            .show()
    }

    // ---------- 行为 ----------
    private fun setField(checked: Boolean, key: String) {
        // A set holds each key once, so turning a switch on twice does not duplicate it. Each
        // toggle is stored right away.
        if (checked) fields.add(key) else fields.remove(key)
        save()
    }

    /** 写回：内容立刻落库 + 启用为当前水印 */
    private fun save() {
        // Content keys and the time format are copied into tpl here, so edits that only touched
        // the buffer or Prefs reach the stored template.
        tpl = tpl.copy(fields = fields.toList(), timeFmt = Prefs.wmTimeFmt)
        // Order: store the template, mark it as the selected one, then apply its values to the
        // shared settings.
        TemplateStore.save(this, tpl)
        TemplateStore.select(this, tpl.id)
        tpl.applyToPrefs()
    }

    /**
     * Every id without the "m_" prefix counts as a team template, built-in ones included.
     */
    private fun isTeamTemplate() = !tpl.id.startsWith("m_")

    /** 显示用的水印风格名 */
    private fun styleLabel() = when (tpl.style) {
        "card" -> "圆角卡片" ; "plain" -> "无背景" ; "clock1" -> "大时钟·蓝" ; "clock2" -> "大时钟·白" ; "record" -> "工程记录" ; else -> "经典方块"
    }

    /** 色板颜色的中文名，不在色板里的原样返回 */
    private fun colorName(hex: String) = when (hex) {
        "#FFFFFF" -> "白色"
        "#1A1A1A", "#000000" -> "黑色"
        "#FF80AB" -> "粉红"
        "#FFE082" -> "米黄"
        "#82B1FF" -> "天蓝"
        "#64FFDA" -> "青绿"
        "#1E6FD9" -> "蓝色"
        "#1E7F4F" -> "绿色"
        "#6B2FB3" -> "紫色"
        "#3C4048" -> "深灰"
        "#16324F" -> "藏青"
        else -> hex
    }

    // 位置名称编码展示用
    private fun placeStyleLabel() = when (tpl.placeStyle) {
        "code" -> "只显示编码" ; "name" -> "只显示站点名称" ; else -> "编码 + 名称"
    }

    private fun pickPlaceStyle() {
        val keys = arrayOf("both", "code", "name")
        val labels = arrayOf("编码 + 名称（两者都显示）", "只显示编码", "只显示站点名称")
        // A placeStyle missing from the list, for example an empty one, preselects the first
        // entry, "both".
        val cur = keys.indexOf(tpl.placeStyle).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("位置名称编码（显示哪些）")
            .setSingleChoiceItems(labels, cur) { d, wh ->
                tpl = tpl.copy(placeStyle = keys[wh])
                // The choice is written both to the template and to Prefs.placeStyle before
                // save().
                Prefs.placeStyle = keys[wh]
                save(); d.dismiss(); build()
            }
            .setNegativeButton("取消", null).show()
    }

    private fun addrLabel(): String {
        // Blank and space-padded entries are dropped. An empty result means the full address is
        // used. Example: "city,dist" shows the two level labels joined with "+"; a key not in
        // ADDR_LEVELS is shown as written.
        val ks = Prefs.addrLevels.split(",").map { it.trim() }.filter { it.isNotBlank() }
        return if (ks.isEmpty()) "完整地址" else ks.joinToString("+") { k ->
            GeoUtil.ADDR_LEVELS.firstOrNull { it.first == k }?.second ?: k
        }
    }

    private fun pickStyle() {
        val names = arrayOf("经典方块（元道）", "圆角卡片", "无背景（白字阴影）", "大时钟·蓝", "大时钟·白", "工程记录")
        // These keys are matched to the names above by index, so the two arrays must stay in the
        // same order.
        val keys = arrayOf("classic", "card", "plain", "clock1", "clock2", "record")
        val cur = keys.indexOf(tpl.style).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("主题（版式）")
            .setSingleChoiceItems(names, cur) { d, wh ->
                tpl = tpl.copy(style = keys[wh]); save(); d.dismiss(); build()
            }
            .setNegativeButton("取消", null).show()
    }
    private fun pickTimeFmt() {
        // The labels are taken from the same map as the keys, and the code relies on keys and
        // values iterating in the same order so that index wh selects a matching pair.
        val keys = WatermarkUtil.TIME_FMTS.keys.toList()
        val labels = WatermarkUtil.TIME_FMTS.values.toTypedArray()
        val cur = keys.indexOf(Prefs.wmTimeFmt).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("时间格式")
            .setSingleChoiceItems(labels, cur) { d, wh ->
                Prefs.wmTimeFmt = keys[wh]; save(); d.dismiss(); build()
            }.setNegativeButton("取消", null).show()
    }
    private fun pickAddrLevels() {
        val keys = GeoUtil.ADDR_LEVELS.map { it.first }
        val labels = GeoUtil.ADDR_LEVELS.map { it.second }
        val cur = Prefs.addrLevels.split(",").map { it.trim() }.filter { it.isNotBlank() }
        // checked starts from the stored levels and is updated in place by each checkbox listener.
        // The dialog buttons read it when they are pressed.
        val checked = BooleanArray(keys.size) { keys[it] in cur }
        // 顶部说明文字
        val titleView = TextView(this).apply {
            text = "勾哪几个，就按 省→市→区县→街道办→乡镇→村社区→路→门牌号→附近地名 的顺序拼接，跟你勾的组合一一对应。\n" +
                   "例如只勾「市 + 区/县」＝ xx市xx区；勾「区/县 + 路 + 门牌号」＝ xx区xx路128号。\n" +
                   "某一级在这条地址里没有对应地名时自动跳过，不影响其它几级。\n" +
                   "这一项属团队水印设置，保存后自动同步到全团队成员。"
            textSize = 12f; setTextColor(getColor(R.color.sub))
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(dp(18), dp(10), dp(18), dp(4))
        }
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        keys.forEachIndexed { i, _ ->
            val cb = android.widget.CheckBox(this).apply {
                text = labels[i]; textSize = 14.5f; isChecked = checked[i]
                setTextColor(android.graphics.Color.parseColor("#263238"))
                setPadding(dp(18), dp(6), dp(18), dp(6))
                // Each listener writes its own index, so checkbox i always matches keys[i].
                setOnCheckedChangeListener { _, v -> checked[i] = v }
            }
            holder.addView(cb, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // 限高的滚动勾选列表
        val scroll = UiKit.boundedScroll(this, holder, 0.4f)
        val dialogCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        dialogCol.addView(titleView); dialogCol.addView(scroll)

        // Confirming joins the checked keys in ADDR_LEVELS order, not in the order they were
        // ticked. Stored keys that are not in ADDR_LEVELS are dropped on confirm. The neutral
        // preset stores "city,dist", and the negative button stores an empty string, which
        // addrLabel shows as the full address.
        AlertDialog.Builder(this).setTitle("地址格式（可自定义组合）")
            .setView(dialogCol)
            .setPositiveButton("确定") {_,_ ->
                val chosen = keys.filterIndexed { i,_ -> checked[i] }
                setAddrLevels(chosen.joinToString(","))
            }
            .setNeutralButton("只到「市+区/县」") { _,_ -> setAddrLevels("city,dist") }
            .setNegativeButton("用完整地址") { _,_ -> setAddrLevels("") }
            .show()
    }
    /**
     * Writes the levels to Prefs, then saves and rebuilds so the address label shows the new
     * choice.
     */
    private fun setAddrLevels(v: String) { Prefs.addrLevels = v; save(); build() }
    private fun pickCrs() {
        val names = GeoUtil.CRS_LIST.map { "${it.label}　${it.desc}" }.toTypedArray()
        // A stored code that is not in CRS_LIST preselects the first entry.
        val cur = GeoUtil.CRS_LIST.indexOfFirst { it.code == Prefs.crs }.coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("坐标系")
            .setSingleChoiceItems(names, cur) { d, wh ->
                Prefs.crs = GeoUtil.CRS_LIST[wh].code; save(); d.dismiss(); build()
                // The toast reads Prefs.crs after it has been written, so it names the newly
                // chosen system.
                toast("新拍的照片按 ${Prefs.crs} 记录经纬度")
            }.setNegativeButton("取消", null).show()
    }
    private fun editRemark() {
        val et = android.widget.EditText(this).apply {
            hint = "如：第 3 次巡检"; setText(Prefs.remark); setSelection(text.length)
            setBackground(null)
            setPadding(0, dp(12), 0, dp(12))
            minLines = 1; maxLines = 3
        }
        AlertDialog.Builder(this).setTitle("备注内容").setView(dialogInput(et))
            .setPositiveButton("保存") { _,_ -> Prefs.remark = et.text.toString().trim(); save(); build() }
            .setNeutralButton("清空") { _,_ -> Prefs.remark = ""; save(); build() }
            .setNegativeButton("取消", null).show()
    }
    private fun editHeader() {
        val et = android.widget.EditText(this).apply {
            hint = "如：工程记录"; setText(tpl.header); setSelection(text.length)
            setBackground(null)
            // Header text is limited to 12 characters on a single line.
            setSingleLine(true); filters = arrayOf(android.text.InputFilter.LengthFilter(12))
            setPadding(0, dp(12), 0, dp(12))
        }
        AlertDialog.Builder(this).setTitle("表头文字").setView(dialogInput(et))
            .setPositiveButton("保存") { _,_ -> tpl = tpl.copy(header = et.text.toString().trim()); save(); build() }
            .setNeutralButton("用默认") { _,_ -> tpl = tpl.copy(header = ""); save(); build() }
            .setNegativeButton("取消", null).show()
    }
    private fun editInspector() {
        val et = android.widget.EditText(this).apply {
            hint = "如：张三"; setText(Prefs.inspectorName); setSelection(text.length)
            setBackground(null)
            setSingleLine(true); setPadding(0, dp(12), 0, dp(12))
        }
        AlertDialog.Builder(this).setTitle("签名（巡检人）").setView(dialogInput(et))
            .setPositiveButton("保存") { _,_ -> Prefs.inspectorName = et.text.toString().trim(); save(); build() }
            .setNeutralButton("清空") { _,_ -> Prefs.inspectorName = ""; save(); build() }
            .setNegativeButton("取消", null).show()
    }
    /**
     * Wraps an input field with side padding so it lines up inside the dialog body.
     */
    private fun dialogInput(et: android.widget.EditText): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(4), dp(22), 0)
        addView(et, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
    /**
     * "text" mode lists each font color written in that color. The bg picker below uses "swatch"
     * mode with solid blocks.
     */
    private fun pickFontColor() = pickColor("水印字体颜色", TemplateStore.FONT_COLORS, tpl.fontColor, "text") {
        tpl = tpl.copy(fontColor = it); save(); build()
    }
    private fun pickBgColor() = pickColor("水印背景色", TemplateStore.BG_COLORS, tpl.bgColor, "swatch") {
        tpl = tpl.copy(bgColor = it); save(); build()
    }

    /**
     * 选色弹窗。背景色 (mode="swatch") 用实色色块；字体色 (mode="text") 用 17 sp
     * 彩色文字。两种都附「自定义颜色」入口，选中后调 onPick(hex)。
     */
    private fun pickColor(title: String, colors: List<String>, cur: String, mode: String, onPick: (String) -> Unit) {
        // 先声明 dialog，各行点击时再引用
        lateinit var dialog: AlertDialog
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(4), dp(18), dp(4)) }
        colors.forEach { c ->
            val col = parseColor(c)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, dp(12), 0, dp(12))
                // dialog is still unassigned when these listeners are made. It is set before
                // show(), and a row can only be tapped after that.
                setOnClickListener { dialog.dismiss(); onPick(c) }
            }
            if (mode == "swatch") {
                // 背景色：实色圆角块 + 文字名
                row.addView(View(this).apply {
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(col); cornerRadius = dp(8).toFloat()
                        // White and light yellow swatches get a thin grey border so they stay
                        // visible on a light dialog background.
                        if (c.equals("#FFFFFF", true) || c.equals("#FFE082", true)) setStroke(dp(1), 0xFFD0D0D6.toInt())
                    }
                    layoutParams = LinearLayout.LayoutParams(dp(32), dp(32))
                })
                row.addView(TextView(this).apply {
                    text = colorName(c); textSize = 15f; setTextColor(getColor(R.color.ink))
                    setPadding(dp(14), 0, 0, 0); layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
            } else {
                // 字体色：用该颜色写出颜色名
                row.addView(TextView(this).apply {
                    text = colorName(c); textSize = 17f; setTextColor(col)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
            }
            row.addView(TextView(this).apply {
                // The current color is matched ignoring case, so "#ffffff" still marks the white
                // row. colorName, by contrast, matches exact case.
                text = if (c.equals(cur, true)) "✓ 当前" else ""; textSize = 13.5f; setTextColor(getColor(R.color.blue))
            })
            box.addView(row)
        }
        box.addView(View(this).apply { setBackgroundColor(getColor(R.color.line)); layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)) })
        box.addView(TextView(this).apply {
            text = "自定义颜色（取色盘）…"; textSize = 15.5f; setTextColor(getColor(R.color.blue))
            setPadding(dp(2), dp(16), 0, dp(10))
            // The palette dialog closes before the custom picker opens, and the same onPick
            // callback is passed along.
            setOnClickListener { dialog.dismiss(); pickCustomColor(title, cur, onPick) }
        })
        // The list is wrapped in a ScrollView so long palettes can scroll inside the dialog.
        dialog = AlertDialog.Builder(this).setTitle(title).setView(box.let { android.widget.ScrollView(this).apply { addView(it) } }).setNegativeButton("取消", null).create()
        dialog.show()
    }

    /** 自定义取色盘，确定后把颜色交给 onPick */
    private fun pickCustomColor(title: String, cur: String, onPick: (String) -> Unit) {
        // The picker starts from the current color. An unparsable value starts it at white.
        val picker = HueColorPicker(this, parseColor(cur))
        val dlg = AlertDialog.Builder(this)
            .setTitle("$title · 自定义").setView(picker).setNegativeButton("取消", null).create()
        // The callback is set after the dialog is created because it dismisses that dialog before
        // passing the hex on.
        picker.onConfirm = { hex -> dlg.dismiss(); onPick(hex) }
        dlg.show()
    }

    /** 解析颜色失败返回白 */
    private fun parseColor(hex: String): Int = runCatching { android.graphics.Color.parseColor(hex) }.getOrDefault(android.graphics.Color.WHITE)
    private fun pickAlpha() {
        val label = TextView(this).apply { text = "${tpl.bgAlpha}%"; textSize = 14f; setTextColor(getColor(R.color.blue)); setPadding(dp(22), dp(8), dp(22), 0) }
        val seekBar = android.widget.SeekBar(this).apply {
            // Opacity maps one to one onto the 0..100 slider with no offset.
            max = 100; progress = tpl.bgAlpha
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply { setMargins(dp(14), 0, dp(14), 0) }; setPadding(dp(8), 0, dp(8), 0)
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(sb: android.widget.SeekBar?, p: Int, fromUser: Boolean) { label.text = "$p%" }; override fun onStartTrackingTouch(s: android.widget.SeekBar?) {}; override fun onStopTrackingTouch(s: android.widget.SeekBar?) {} })
        }
        val lay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(label); addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        val tip = TextView(this).apply { text = "0% = 无背景（白字阴影）"; textSize = 11.5f; setTextColor(getColor(R.color.sub)); setPadding(dp(22), 0, dp(22), dp(10)) }
        lay.addView(tip)
        AlertDialog.Builder(this).setTitle("背景透明度").setView(lay)
            .setPositiveButton("确定") { _, _ -> tpl = tpl.copy(bgAlpha = seekBar.progress); save(); build() }.setNegativeButton("取消", null).show()
    }
    private fun pickScale() {
        // 缩放范围 50% ~ 200%
        val label = TextView(this).apply { text = "${tpl.textScale}%"; textSize = 14f; setTextColor(getColor(R.color.blue)); setPadding(dp(22), dp(8), dp(22), 0) }
        val seekBar = android.widget.SeekBar(this).apply {
            // The slider is offset by 50. Example: 100% sits at progress 50, and progress 150
            // gives 200%. Stored values outside 50..200 are clamped.
            max = 200 - 50; progress = (tpl.textScale - 50).coerceIn(0, max)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply { setMargins(dp(14), 0, dp(14), 0) }; setPadding(dp(8), 0, dp(8), 0)
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(sb: android.widget.SeekBar?, p: Int, fromUser: Boolean) { label.text = "${p + 50}%" }; override fun onStartTrackingTouch(s: android.widget.SeekBar?) {}; override fun onStopTrackingTouch(s: android.widget.SeekBar?) {} })
        }
        val lay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(label); addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        val tip = TextView(this).apply { text = "文字与水印块同步缩放（50% ~ 200%）"; textSize = 11.5f; setTextColor(getColor(R.color.sub)); setPadding(dp(22), 0, dp(22), dp(10)) }
        lay.addView(tip)
        AlertDialog.Builder(this).setTitle("水印整体大小").setView(lay)
            .setPositiveButton("确定") { _, _ -> tpl = tpl.copy(textScale = seekBar.progress + 50); save(); build() }
            .setNeutralButton("恢复 100%") { _, _ -> tpl = tpl.copy(textScale = 100); save(); build() }
            .setNegativeButton("取消", null).show()
    }

    private fun showPreview() {
        val now = TimeUtil.now()
        val stamp = WatermarkUtil.formatTime(now)
        // The preview uses fixed sample coordinates, address, station name, code and altitude, so
        // it shows only the layout and styling of the current settings.
        val lines = WatermarkUtil.buildLines(0.123456, 0.123123, "XX省XX市XX区XX街道", stamp, "XX村污水处理站", "0001", 512.3).toMutableList()
        // The marker line is added by this method after buildLines, and only when the "mark" key
        // is enabled.
        if (fields.contains("mark")) lines.add("⭐ 重点标记")
        val metaInfo = WatermarkUtil.buildInfo(0.123456, 0.123123, "XX省XX市XX区XX街道", now, "XX村污水处理站", "0001", 512.3)
        // 示例照片：宽为屏幕的 88%，4:3
        val w = (resources.displayMetrics.widthPixels * 0.88f).toInt()
        // The sample is taller than it is wide. Example: a 1080 px wide screen gives w = 950 and h
        // = 1266.
        val h = (w * 4f / 3f).toInt()
        val sample = samplePhoto(w, h)
        // The logo size in dp is divided by 1000 before it is passed to draw. Example: 44 dp
        // becomes 0.044.
        val wm = WatermarkUtil.draw(sample, lines, tpl.fontColor, tpl.bgColor, tpl.bgAlpha, tpl.style, tpl.header.ifBlank { null }, metaInfo,
            Prefs.logoSize / 1000f, decodeLogoBitmap(), Prefs.logoAlpha)
        val view = android.widget.ImageView(this).apply {
            setImageBitmap(wm); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            // The outline provider clips the image to the same 14 dp corner radius as the
            // background.
            clipToOutline = true; outlineProvider = object : android.view.ViewOutlineProvider() { override fun getOutline(v: android.view.View, o: android.graphics.Outline) { o.setRoundRect(0, 0, v.width, v.height, dp(14).toFloat()) } }
            background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0xFF2B2F33.toInt()) }
        }
        AlertDialog.Builder(this).setTitle("水印预览（示例照片）").setView(android.widget.FrameLayout(this).apply { setPadding(dp(12), dp(4), dp(12), dp(8)); addView(view, android.widget.FrameLayout.LayoutParams(w, h)) })
            .setPositiveButton("知道了", null).show()
    }

    /**
     * 程序化绘制一张示例照：天空渐变 + 太阳光晕 + 云 + 远山 + 近山 + 地面 + 道路，
     * 全部用几何形状拼。
     */
    private fun samplePhoto(w: Int, h: Int): android.graphics.Bitmap {
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        // The horizon sits at two thirds of the height. Sky shapes are placed relative to it and
        // the ground fills everything below.
        val hor = (h * 0.66f)            // 地平线
        // 天空：蓝 → 浅蓝渐变
        p.shader = android.graphics.LinearGradient(0f, 0f, 0f, hor, 0xFF2F7CC9.toInt(), 0xFFCFE9F7.toInt(), android.graphics.Shader.TileMode.CLAMP)
        // The sky rectangle reaches 2 px past the horizon so no gap is left where the ground
        // starts.
        c.drawRect(0f, 0f, w.toFloat(), hor + 2f, p)
        // The shader is cleared here. Later shapes use solid colors, and a shader left on the
        // paint would be used instead of them.
        p.shader = null
        // 太阳 + 一圈柔光
        p.color = 0xFFFFF6D0.toInt(); c.drawCircle(w * 0.76f, hor * 0.34f, w * 0.085f, p)
        // A larger circle with a low alpha gives the glow around the sun.
        p.color = 0x33FFF6D0; c.drawCircle(w * 0.76f, hor * 0.34f, w * 0.13f, p)
        // 云（半透明白）
        p.color = 0xCCFFFFFF.toInt()
        val cloud = android.graphics.Path().apply {
            moveTo(w * 0.08f, hor * 0.28f)
            cubicTo(w * 0.16f, hor * 0.18f, w * 0.26f, hor * 0.24f, w * 0.3f, hor * 0.28f)
            cubicTo(w * 0.24f, hor * 0.32f, w * 0.14f, hor * 0.33f, w * 0.08f, hor * 0.28f)
            close()
        }
        c.drawPath(cloud, p)
        // 远山
        p.color = 0xFF8FB49B.toInt()
        val mtn = android.graphics.Path().apply {
            // Far mountains. The outline runs from the left edge across the peaks to the right
            // edge and closes along the horizon.
            moveTo(0f, hor); lineTo(w * 0.22f, hor * 0.5f); lineTo(w * 0.38f, hor * 0.72f); lineTo(w * 0.55f, hor * 0.44f); lineTo(w * 0.74f, hor * 0.7f); lineTo(w.toFloat(), hor * 0.54f); lineTo(w.toFloat(), hor); close()
        }
        c.drawPath(mtn, p)
        p.color = 0xFF6E9A6B.toInt()                                 // 近山
        val mtn2 = android.graphics.Path().apply {
            // Near mountains use lower peaks and a darker green, and are drawn after the far ones
            // so they overlap them.
            moveTo(0f, hor); lineTo(w * 0.16f, hor * 0.62f); lineTo(w * 0.34f, hor * 0.82f); lineTo(w * 0.62f, hor * 0.6f); lineTo(w * 0.86f, hor * 0.8f); lineTo(w.toFloat(), hor * 0.66f); lineTo(w.toFloat(), hor); close()
        }
        c.drawPath(mtn2, p)
        // 地面 + 道路
        p.color = 0xFF7FA84E.toInt(); c.drawRect(0f, hor, w.toFloat(), h.toFloat(), p)
        // A darker strip three percent of the height tall marks the edge of the ground.
        p.color = 0xFF6E9741.toInt(); c.drawRect(0f, hor, w.toFloat(), hor + h * 0.03f, p)
        p.color = 0xFFC9BFA4.toInt()
        // The road is a trapezoid that is narrow at the horizon and wide at the bottom edge.
        val road = android.graphics.Path().apply { moveTo(w * 0.44f, hor); lineTo(w * 0.56f, hor); lineTo(w * 0.86f, h.toFloat()); lineTo(w * 0.16f, h.toFloat()); close() }
        c.drawPath(road, p)
        return bmp
    }

    private fun confirmDelete() {
        // Personal templates are removed for good. Team and built-in ones are reset to the
        // built-in entry with the same id.
        if (tpl.id.startsWith("m_")) {
            AlertDialog.Builder(this).setTitle("删除水印「${tpl.name}」？").setMessage("删除后不可恢复。")
                .setPositiveButton("删除") { _, _ ->
                    TemplateStore.removeCustom(this, tpl.id); toast("已删除「${tpl.name}」"); finish()
                }.setNegativeButton("取消", null).show()
        } else {
            AlertDialog.Builder(this).setTitle("恢复默认样式？").setMessage("将清除本机对「${tpl.name}」的修改，恢复为出厂设置。")
                .setPositiveButton("恢复") { _, _ ->
                    TemplateStore.BUILTINS.first { it.id == tpl.id }.let {
                        TemplateStore.save(this, it)
                        TemplateStore.select(this, tpl.id)
                        it.applyToPrefs()
                        // The buffer and tpl are reset too, so a later save() does not write the
                        // old edits back.
                        fields.clear(); fields.addAll(it.fields)
                        tpl = it
                        build(); toast("已恢复默认")
                    }
                }.setNegativeButton("取消", null).show()
        }
    }

    /**
     * Short toast shown in this activity.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels with the screen density and truncates the result. Example: 14 dp at
     * density 2.75 gives 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}

/** LOGO 总开关同步到服务器（管理员）；失败提示 */
internal suspend fun applyLogoSwitch(on: Boolean, act: android.app.Activity) {
    // Only a failed result is reported. The local Prefs.logoOn value was already written before
    // this call and is not rolled back.
    ApiClient.pushLogoOn(on).onFailure { Toast.makeText(act, "LOGO 开关同步失败：${it.message}", Toast.LENGTH_SHORT).show() }
}

/** LOGO 图片 / 不透明度 / 大小 / 开关一并同步到服务器（管理员），成员拉取后生效；失败提示 */
internal suspend fun pushLogoRemote(logo: String, alpha: Int, size: Int, on: Boolean, act: android.app.Activity) {
    // All four logo values are sent together. A failure shows a toast, and the values already
    // written to Prefs stay as they are.
    ApiClient.pushTeamLogo(logo, alpha, size, on).onFailure { Toast.makeText(act, "LOGO 同步失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
