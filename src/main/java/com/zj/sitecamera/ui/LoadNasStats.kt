/*
 * Fetches photo sync statistics for this activity via PhotoSync.stats.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.util.PhotoSync

internal suspend fun CameraActivity.loadNasStats(): PhotoSync.Stats =
    PhotoSync.stats(this)
