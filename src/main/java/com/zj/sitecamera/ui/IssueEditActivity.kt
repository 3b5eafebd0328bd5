/*
 * Creates a new issue record or edits an existing one, with a title, a multi-line description and
 * a row of screenshot thumbnails. onCreate styles the navigation bar, then loads every stored item
 * off the main thread. Back on the main thread it fills list, picks the item whose localId matches
 * the extra as editing, seeds images and calls render. render builds the form, and paintPhotos
 * redraws the thumbnails from images. A picked image goes through addImage, which stores it and
 * appends its path. save writes the fields into the edited item or a new one and persists the
 * whole list, sorted.
 */
package com.zj.sitecamera.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.zj.sitecamera.R
import com.zj.sitecamera.databinding.ActivityManageBinding
import com.zj.sitecamera.util.IssueStore
import com.zj.sitecamera.util.UiKit

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 新建 / 编辑一条问题记录。
 *
 * 入参：Intent extra EXTRA_ID（问题的本地 UUID）存在 => 编辑模式；
 * 否则 => 新建模式。
 */
class IssueEditActivity : BaseActivity() {

    /**
     * A null or blank value under this key falls back to new mode in the loader, but the
     * navigation title only checks whether the extra is present.
     */
    companion object { const val EXTRA_ID = "local_id" }

    private lateinit var binding: ActivityManageBinding
    /**
     * etTitle, etContent and photoBox stay null until render runs, so a save before loading
     * finishes reads a blank title and stops at the toast.
     */
    private var etTitle: EditText? = null
    private var etContent: EditText? = null
    private var photoBox: LinearLayout? = null

    /**
     * save persists this entire list, so it only reflects stored data once the loader has filled
     * it.
     */
    var list: MutableList<IssueStore.Item> = mutableListOf()
    /**
     * Null means new mode; save sets it, so later saves update that item.
     */
    var editing: IssueStore.Item? = null
    /**
     * Screenshot paths in display order; removals change only this list until save copies it into
     * the item.
     */
    val images: MutableList<String> = mutableListOf()

    /**
     * A cancelled picker returns null and nothing happens.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        addImage(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityManageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 顶部导航：返回 + 标题 + 「保存」胶囊按钮
        findViewById<TextView>(R.id.btnNavBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNavTitle).text = if (intent?.hasExtra(EXTRA_ID) == true) "编辑问题" else "记录问题"
        val right = findViewById<TextView>(R.id.tvNavRight)
        right.visibility = View.VISIBLE
        right.text = "保存"
        right.textSize = 14f
        right.setTextColor(Color.WHITE)
        right.setPadding(dp(18), dp(7), dp(18), dp(7))
        val rightBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(getColor(R.color.blue))
            cornerRadius = dp(16).toFloat()
        }
        right.background = rightBg
        right.setOnClickListener { save() }

        // 本页不需要浮窗按钮
        binding.btnFab.visibility = View.GONE

        // 加载数据
        lifecycleScope.launch(Dispatchers.IO) {
            // The load runs on the IO dispatcher, and the lists and views are touched only after
            // switching back to Main.
            val all = IssueStore.load(this@IssueEditActivity)
            val id = intent?.getStringExtra(EXTRA_ID)
            val target = if (id.isNullOrBlank()) null else all.firstOrNull { it.localId == id }
            withContext(Dispatchers.Main) {
                list.clear()
                list.addAll(all)
                editing = target
                // The paths are copied element by element, so removing a thumbnail does not change
                // target.images.
                if (target != null) images.addAll(target.images)
                render()
            }
        }
    }

    /**
     * All views are rebuilt and both fields are refilled from editing, which save alone updates,
     * so calling this again discards unsaved typing.
     */
    fun render() {
        val ct = binding.content
        ct.removeAllViews()

        UiKit.groupLabel(ct, "问题说明")
        val formCard = UiKit.card(ct)

        // 标题
        etTitle = EditText(this).apply {
            hint = "问题标题（必填，如：相册筛选后没反应）"
            textSize = 15f
            setTextColor(getColor(R.color.ink))
            setHintTextColor(getColor(R.color.sub))
            background = null
            setPadding(dp(15), dp(13), dp(15), dp(13))
            editing?.let { setText(it.title) }
        }
        formCard.addView(etTitle)

        // 分隔线
        formCard.addView(View(this).apply {
            // The divider's height is 1 raw pixel, not 1 dp.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                marginStart = dp(15)
            }
            setBackgroundColor(getColor(R.color.line))
        })

        // 详细描述
        etContent = EditText(this).apply {
            hint = "详细描述：什么时候出现的、怎么复现、当时在做什么……\n可以换行。"
            textSize = 14f
            setTextColor(getColor(R.color.ink))
            setHintTextColor(getColor(R.color.sub))
            background = null
            setPadding(dp(15), dp(13), dp(15), dp(15))
            gravity = Gravity.TOP
            minLines = 6
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            editing?.let { setText(it.content) }
        }
        formCard.addView(etContent)

        // 截图
        UiKit.groupLabel(ct, "截图（可选）")
        val photoCard = UiKit.card(ct).apply { setPadding(dp(14), dp(12), dp(14), dp(12)) }
        photoBox = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        photoCard.addView(photoBox)
        val addBtn = TextView(this).apply {
            text = "＋ 从相册添加截图"
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(getColor(R.color.blue))
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(2))
            // The mime filter limits the picker to images, and the result arrives in pickImage.
            setOnClickListener { pickImage.launch("image/*") }
        }
        photoCard.addView(addBtn)
        paintPhotos()

        // 底部提示
        ct.addView(TextView(this).apply {
            text = "保存后回到列表，可在每条右侧「选项」里置顶、上传服务端或删除。"
            textSize = 11.5f
            setTextColor(getColor(R.color.sub))
            setPadding(dp(16), dp(14), dp(16), 0)
        })
    }

    fun paintPhotos() {
        // This returns quietly before render has created the container.
        val box = photoBox ?: return
        box.removeAllViews()
        for (p in images) {
            val cell = FrameLayout(this).apply {
                // Each cell is 76 dp square with a 9 dp gap after it.
                layoutParams = LinearLayout.LayoutParams(dp(76), dp(76)).apply { marginEnd = dp(9) }
            }
            cell.addView(ImageView(this).apply {
                setImageBitmap(IssueStore.thumb(this@IssueEditActivity, p, 320))
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(0xFFE9EEF3.toInt()); cornerRadius = dp(10).toFloat()
                }
                clipToOutline = true
                outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            })
            cell.addView(TextView(this).apply {
                text = "×"
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(0x99000000.toInt()); cornerRadius = dp(10).toFloat()
                }
                layoutParams = FrameLayout.LayoutParams(dp(21), dp(21)).apply {
                    gravity = Gravity.TOP or Gravity.END
                    setMargins(0, 0, 0, 0)
                }
                // The first path equal to p is removed, then all cells are rebuilt.
                setOnClickListener { images.remove(p); paintPhotos() }
            })
            box.addView(cell)
        }
    }

    private fun addImage(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            // An exception, a null stream or an undecodable image all give null, which shows the
            // failure toast.
            val bmp = try { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
            if (bmp == null) {
                withContext(Dispatchers.Main) { toast("这张图读取失败"); }
                return@launch
            }
            val path = IssueStore.addImage(this@IssueEditActivity, bmp)
            // The bitmap is recycled as soon as IssueStore.addImage returns.
            bmp.recycle()
            withContext(Dispatchers.Main) {
                // The path is appended on Main because paintPhotos reads images there.
                images.add(path); paintPhotos(); toast("已添加截图")
            }
        }
    }

    private fun save() {
        val title = etTitle?.text?.toString()?.trim().orEmpty()
        if (title.isBlank()) { toast("先写个问题标题"); return }
        val now = System.currentTimeMillis()
        // A new item gets a random UUID and createdAt, and is inserted at the front of list before
        // saving.
        val target = editing ?: IssueStore.Item(localId = UUID.randomUUID().toString(), createdAt = now).also { list.add(0, it) }
        target.title = title
        target.content = etContent?.text?.toString()?.trim().orEmpty()
        // A copy is taken so that later changes to images cannot alter the item.
        target.images = images.toMutableList()
        target.updatedAt = now
        // Keeping the new item here means a retry after a failed save updates it instead of
        // inserting another.
        editing = target
        // On failure the screen stays open with the input intact.
        if (!IssueStore.save(this, IssueStore.sorted(list))) { toast("保存失败，请重试"); return }
        toast("已保存")
        finish()
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * The result is truncated: at density 2.75, dp(7) is 19.25 and becomes 19 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
