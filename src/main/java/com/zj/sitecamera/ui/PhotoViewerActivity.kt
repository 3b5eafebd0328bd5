/*
 * Shows photos, given as key strings in the launch intent, in a swipeable full-screen pager with a
 * position counter. onCreate reads the keys, captions and start index and builds a ViewPager2
 * adapter whose pages are black frames holding a fitted ImageView. Each bind calls load, which
 * uses a small bitmap cache shared by all pages or else decodes on an IO thread through decode.
 * decode picks a content-URI decoder or ApiClient by the key's prefix, and every coroutine runs in
 * a scope that onDestroy cancels.
 */
package com.zj.sitecamera.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zj.sitecamera.R
import com.zj.sitecamera.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Full-screen photo browser.
 */
class PhotoViewerActivity : Activity() {

    companion object {
        const val EXTRA_KEYS = "keys"
        const val EXTRA_CAPTIONS = "captions"
        const val EXTRA_START = "start"
    }

    /**
     * SupervisorJob keeps one failed load from cancelling the other pages' loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var pager: ViewPager2
    private lateinit var tvIndex: TextView
    /**
     * Synchronized because IO coroutines write it while the main thread reads it.
     */
    private val cache: MutableMap<String, Bitmap> = java.util.Collections.synchronizedMap(HashMap())

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)
        pager = findViewById(R.id.pager)
        tvIndex = findViewById(R.id.tvIndex)
        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }

        val keys = intent.getStringArrayListExtra(EXTRA_KEYS) ?: arrayListOf()
        // Besides having nothing to show, an empty list would make coerceIn(0, -1) below throw.
        if (keys.isEmpty()) { finish(); return }
        val captions = intent.getStringArrayListExtra(EXTRA_CAPTIONS) ?: arrayListOf()
        // Clamps the index into range, e.g. start 7 with 5 keys becomes 4.
        val start = intent.getIntExtra(EXTRA_START, 0).coerceIn(0, keys.size - 1)

        pager.adapter = object : RecyclerView.Adapter<PageVH>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): PageVH {
                val frame = android.widget.FrameLayout(this@PhotoViewerActivity).apply {
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.BLACK)
                }
                val iv = ImageView(this@PhotoViewerActivity).apply {
                    layoutParams = android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                frame.addView(iv)
                return PageVH(frame, iv)
            }
            override fun getItemCount() = keys.size
            override fun onBindViewHolder(h: PageVH, pos: Int) {
                // Captions may be shorter than keys; missing ones become empty strings.
                h.caption = captions.getOrNull(pos).orEmpty()
                load(h.iv, keys[pos])
            }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(pos: Int) {
                tvIndex.text = "${pos + 1} / ${keys.size}"
            }
        })
        // Jumps without animation, so intermediate pages are not scrolled through.
        pager.setCurrentItem(start, false)
        // Set directly because when start is 0 the pager is already there and onPageSelected may
        // not fire.
        tvIndex.text = "${start + 1} / ${keys.size}"
    }

    /**
     * Page holder keeping the frame as the item view and the ImageView that load fills.
     */
    private inner class PageVH(val box: View, val iv: ImageView) : RecyclerView.ViewHolder(box) {
        var caption: String = ""
    }

    private fun load(iv: ImageView, key: String) {
        // The tag names the page the view now shows, so a late load of another page is dropped.
        iv.tag = key
        cache[key]?.let { iv.setImageBitmap(it); return }
        // Clears any bitmap left over from the page this recycled view showed before.
        iv.setImageDrawable(null)
        scope.launch(Dispatchers.IO) {
            val bmp = decode(key)
            if (bmp != null) {
                // Crude size cap: once more than 8 bitmaps are held, all are dropped before adding
                // the new one.
                if (cache.size > 8) cache.clear()
                cache[key] = bmp
            }
            withContext(Dispatchers.Main) {
                // Failed decodes leave the view blank; a load whose tag no longer matches is
                // ignored.
                if (bmp != null && iv.tag == key) iv.setImageBitmap(bmp)
            }
        }
    }

    /**
     * Keys with an unknown prefix, or any exception while decoding or fetching, give null.
     */
    private suspend fun decode(key: String): Bitmap? = try {
        when {
            key.startsWith("uri:") -> decodeUri(key.removePrefix("uri:"))
            key.startsWith("srv:") -> ApiClient.fetchPhotoBitmap(key.removePrefix("srv:"), 2000)
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun decodeUri(path: String): Bitmap? {
        val uri = Uri.parse(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // First pass reads only the dimensions; the stream is opened again for the real decode.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Halve the sample size until the longer side would drop below 2000 px
        var sample = 1
        // For a 5000×3000 image, 5000/2 = 2500 ≥ 2000 gives sample 2, then 5000/4 = 1250 stops it,
        // so the decoded bitmap's long side is 2500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2000) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }
}
