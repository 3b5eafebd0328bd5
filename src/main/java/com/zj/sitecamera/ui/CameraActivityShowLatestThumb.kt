/*
 * Styles the album button either as a cropped thumbnail or as a padded, centred album icon. Both
 * branches apply the same soft background, outline clipping and cleared tint, so the button keeps
 * one rounded shape in both states.
 */
package com.zj.sitecamera.ui

import android.graphics.Bitmap
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zj.sitecamera.R

internal fun CameraActivity.showLatestThumb(bmp: Bitmap?) {
    // A null bitmap selects the icon branch, which resets the button to the default album image.
    if (bmp != null) {
        // 有缩略图：裁剪填充
        binding.btnAlbum.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.btnAlbum.imageTintList = null
        binding.btnAlbum.setPadding(0, 0, 0, 0)
        binding.btnAlbum.background = ContextCompat.getDrawable(this, R.drawable.bg_thumb_soft)
        binding.btnAlbum.outlineProvider = ViewOutlineProvider.BACKGROUND
        binding.btnAlbum.clipToOutline = true
        binding.btnAlbum.setImageBitmap(bmp)
    } else {
        // 无缩略图：图标居中
        binding.btnAlbum.setImageResource(R.drawable.img_album)
        binding.btnAlbum.scaleType = ImageView.ScaleType.FIT_CENTER
        // Each branch sets scale type and padding itself, so switching states leaves nothing
        // behind: the icon gets a 10dp inset on every side, while the thumbnail branch zeroes
        // padding to fill the button.
        binding.btnAlbum.setPadding(dp(10), dp(10), dp(10), dp(10))
        binding.btnAlbum.imageTintList = null
        binding.btnAlbum.outlineProvider = ViewOutlineProvider.BACKGROUND
        binding.btnAlbum.clipToOutline = true
        binding.btnAlbum.background = ContextCompat.getDrawable(this, R.drawable.bg_thumb_soft)
    }
}
