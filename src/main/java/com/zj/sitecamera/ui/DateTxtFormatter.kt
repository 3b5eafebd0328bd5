/*
 * Wraps the activity's mdOf so that date strings can be passed around as a plain formatting
 * function.
 */
package com.zj.sitecamera.ui

internal class DateTxtFormatter(private val activity: PhotoSyncActivity) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = activity.mdOf(it)
}
