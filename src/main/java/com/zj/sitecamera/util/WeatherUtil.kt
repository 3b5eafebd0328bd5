/*
 * Keeps a short weather string in Prefs: maybeFetch decides from the cached time and position
 * whether a request is needed, fetch downloads the current temperature and weather code, and
 * codeText turns the code into Chinese text. current just reads back what was last stored, and any
 * failure leaves the cache as it was.
 */
package com.zj.sitecamera.util

import com.zj.sitecamera.data.Prefs

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 天气：使用 Open-Meteo（无需 Key），按定位取当前天气，缓存 30 分钟、
 * 同一位置附近复用。拿不到时返回空串。
 */
object WeatherUtil {

    /** 返回缓存的天气文字（如 "晴 24℃"），无缓存则空 */
    fun current(): String = Prefs.weatherText

    /** 后台按位置刷新天气（30 分钟内且定位变化 <3km 则跳过），在 IO 调度执行 */
    suspend fun maybeFetch(lat: Double, lng: Double) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // A weatherAt of 0 means nothing was ever stored, which makes moved true and forces a
        // fetch.
        val fresh = now - Prefs.weatherAt < 30 * 60_000
        val moved = if (Prefs.weatherAt == 0L) true else {
            // Degree difference times 111 approximates kilometers: moving 0.02° in both latitude
            // and longitude gives about 3.14, above 3, so it refetches within 30 minutes.
            val d = sqrt(
                (lat - Prefs.weatherLat) * (lat - Prefs.weatherLat) +
                (lng - Prefs.weatherLng) * (lng - Prefs.weatherLng)
            ) * 111.0
            d > 3.0
        }
        if (fresh && !moved) return@withContext
        fetch(lat, lng)
    }

    private fun fetch(lat: Double, lng: Double) {
        var conn: HttpURLConnection? = null
        try {
            // Locale.US keeps a dot as the decimal separator in the query whatever the device
            // locale.
            val url = "https://api.open-meteo.com/v1/forecast" +
                "?latitude=${"%.4f".format(Locale.US, lat)}&longitude=${"%.4f".format(Locale.US, lng)}" +
                "&current=temperature_2m,weather_code&timezone=auto"
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            }
            // A non-200 status returns without writing, so the old text and timestamp stay and the
            // next call retries.
            if (conn.responseCode != 200) return
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val cur = JSONObject(text).optJSONObject("current") ?: return
            val code = cur.optInt("weather_code", -1)
            val wx = codeText(code)
            // An unmapped code gives empty text and nothing is stored, so old text is never
            // overwritten by it.
            if (wx.isBlank()) return
            val temp = cur.optDouble("temperature_2m", Double.NaN)
            // Code 0 with 23.6 degrees yields 晴 24℃; a missing temperature leaves only the weather
            // word.
            val s = if (!temp.isNaN()) "$wx ${Math.round(temp)}℃" else wx
            Prefs.weatherText = s
            // Time and position are written only after a successful parse, so they always describe
            // the stored text.
            Prefs.weatherAt = System.currentTimeMillis()
            Prefs.weatherLat = lat; Prefs.weatherLng = lng
        } catch (_: Exception) {
            // 网络/解析失败静默，沿用旧缓存
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** WMO 天气代码映射为中文 */
    private fun codeText(code: Int): String = when (code) {
        0, 1 -> "晴"
        2 -> "多云"
        3 -> "阴"
        45, 48 -> "雾"
        51, 53, 55 -> "毛毛雨"
        56, 57, 66, 67 -> "冻雨"
        61 -> "小雨"
        63 -> "中雨"
        65 -> "大雨"
        71 -> "小雪"
        73 -> "中雪"
        75 -> "大雪"
        77 -> "雪粒"
        80, 81 -> "阵雨"
        82 -> "强阵雨"
        85, 86 -> "阵雪"
        95 -> "雷阵雨"
        96, 99 -> "雷阵雨伴冰雹"
        else -> ""
    }
}
