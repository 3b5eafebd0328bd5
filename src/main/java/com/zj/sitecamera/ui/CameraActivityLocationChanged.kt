package com.zj.sitecamera.ui

import android.location.Location
import com.zj.sitecamera.util.WeatherUtil

/**
 * The preview refreshes only after maybeFetch returns, since this function suspends.
 */
internal suspend fun CameraActivity.onLocationChangedFetch(loc: Location) {
    WeatherUtil.maybeFetch(loc.latitude, loc.longitude)
    updateWatermarkPreview()
}
