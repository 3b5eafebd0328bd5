/*
 * Converts WGS84 fixes into the coordinate system chosen by code, and supplies the labels and
 * address levels the screens show. convert sends GCJ02 through wgsToGcj, and BD09 through wgsToGcj
 * and then gcjToBd; any other code passes the pair back unchanged. wgsToGcj builds its offsets
 * from transformLat and transformLng and scales them with the ellipsoid constants, and the object
 * keeps no mutable state.
 */
package com.zj.sitecamera.util

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标系：把 WGS84 定位换算到所选坐标系（GCJ02 / BD09；CGCS2000 在此精度下与 WGS84 相同），
 * 以及地址层级的可选项（键与 [AddrParser] 一致）。
 */
object GeoUtil {

    data class Crs(val code: String, val label: String, val desc: String, val note: String)

    /**
     * Order matters: crsInfo falls back to the first entry, so WGS84 must stay at index 0.
     */
    val CRS_LIST = listOf(
        Crs("WGS84", "WGS84", "GPS 原始坐标", "国际通用，GPS/北斗定位直接给出"),
        Crs("GCJ02", "GCJ02", "国测局坐标（火星坐标）", "高德、腾讯地图使用"),
        Crs("CGCS2000", "CGCS2000", "国家大地坐标系", "天地图与国土测绘使用，与 WGS84 相差厘米级"),
        Crs("BD09", "BD09", "百度坐标", "百度地图使用"),
    )

    /** 按代码取坐标系，未知代码按 WGS84 */
    fun crsInfo(code: String): Crs = CRS_LIST.firstOrNull { it.code == code } ?: CRS_LIST[0]

    /** WGS84 定位 → 所选坐标系，返回 (lat, lng) */
    fun convert(lat: Double, lng: Double, crs: String): Pair<Double, Double> = when (crs) {
        "GCJ02" -> wgsToGcj(lat, lng)
        "BD09" -> wgsToGcj(lat, lng).let { (gLat, gLng) -> gcjToBd(gLat, gLng) }
        else -> lat to lng
    }

    /** 坐标显示：六位小数 */
    fun fmt(v: Double): String = String.format(Locale.US, "%.6f", v)

    /** 地址层级（AddrParser 的键 → 显示名），按 省→市→区县→街道办→乡镇→村社区→路→门牌号→附近地名 排列 */
    val ADDR_LEVELS = listOf(
        "prov" to "省", "city" to "市", "dist" to "区/县", "street" to "街道办", "town" to "乡镇",
        "village" to "村/社区", "road" to "路", "num" to "门牌号", "land" to "附近地名",
    )

    // Krasovsky 1940 椭球长半轴与偏心率平方（GCJ02 公开算法所用）
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /**
     * This is a plain bounding box, not a border test: for example (40.0, 10.0) fails lng <
     * 72.004, so wgsToGcj hands it back unchanged.
     */
    private fun outOfChina(lat: Double, lng: Double) =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun wgsToGcj(lat: Double, lng: Double): Pair<Double, Double> {
        if (outOfChina(lat, lng)) return lat to lng
        // Both polynomials take the offset from the point (105, 35) in degrees, with x as the
        // longitude part and y as the latitude part.
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Turns the raw offsets into degrees: latitude is divided by the meridian radius
        // A(1−EE)/magic^1.5 and longitude by the parallel radius A·cos(lat)/√magic, each times
        // π/180.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return (lat + dLat) to (lng + dLng)
    }

    private fun gcjToBd(lat: Double, lng: Double): Pair<Double, Double> {
        // Pi scaled by 3000/180; z and theta use it to add a small position-dependent twist before
        // the fixed shift.
        val xPi = PI * 3000.0 / 180.0
        val z = sqrt(lng * lng + lat * lat) + 0.00002 * sin(lat * xPi)
        val theta = atan2(lat, lng) + 0.000003 * cos(lng * xPi)
        return (z * sin(theta) + 0.006) to (z * cos(theta) + 0.0065)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
