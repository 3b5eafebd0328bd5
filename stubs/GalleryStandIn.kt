// Stand-in for the phone's gallery app, which this machine lacks (another app, started by the app to
// pick a picture: ACTION_PICK or ACTION_GET_CONTENT for images). The user picks the newest picture in
// the phone's media store (the photos the camera screen saved, or any picture put there); with none
// there, nothing is picked and the user comes back. Harness answers such requests through it.
package com.zj.sitecamera.stubs

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

object GalleryStandIn {

    /** The picture the user picks for [request], or null when it asks no picture or the phone has none. */
    fun pick(context: Context, request: Intent): Uri? {
        if (request.action != Intent.ACTION_PICK && request.action != Intent.ACTION_GET_CONTENT) return null
        if (request.type?.startsWith("image/") != true) return null
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(images, arrayOf(MediaStore.Images.Media._ID), null, null,
            "${MediaStore.Images.Media._ID} DESC")?.use { c ->
            if (c.moveToFirst()) return ContentUris.withAppendedId(images, c.getLong(0))
        }
        return null
    }
}
