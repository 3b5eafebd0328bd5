/*
 * Calls the weather prefetch with the fix's latitude and longitude, then redraws the watermark
 * preview.
 */
package com.zj.sitecamera.ui

import android.location.Location

import com.zj.sitecamera.util.WeatherUtil

// 定位后按坐标预取天气，再刷新水印预览。
suspend fun CameraActivity.fetchWeatherThenUpdatePreview(last: Location) {
    WeatherUtil.maybeFetch(last.latitude, last.longitude)
    updateWatermarkPreview()
}
