/*
 * Classifies the active network as Wi-Fi (Ethernet counts as Wi-Fi), cellular, or none. It then
 * checks that type against an upload mode, given as wifi, any or mobile. The same modes also
 * select labels and the hint shown when uploads are held back. An unknown mode string is treated
 * as the Wi-Fi mode in every method.
 */
package com.zj.sitecamera.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 上传联网策略 */
object NetUtil {
    const val MODE_WIFI = "wifi"
    const val MODE_ANY = "any"
    const val MODE_MOBILE = "mobile"

    fun label(mode: String) = when (mode) {
        MODE_ANY -> "Wi-Fi + 流量"
        MODE_MOBILE -> "仅流量"
        else -> "仅 Wi-Fi"
    }

    fun modes() = listOf(MODE_WIFI, MODE_ANY, MODE_MOBILE)

    /** 当前连上的网络大类：wifi / mobile / ""（无网） */
    private fun currentType(ctx: Context): String {
        // A missing service, active network or capability set all give "", which means no network.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ""
        val net = cm.activeNetwork ?: return ""
        val caps = cm.getNetworkCapabilities(net) ?: return ""
        return when {
            // Transports other than Wi-Fi, Ethernet and cellular also map to "", so they never
            // allow an upload.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> MODE_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> MODE_MOBILE
            else -> ""
        }
    }

    /** 当前是否连在 Wi-Fi（含以太网） */
    fun onWifi(ctx: Context): Boolean = currentType(ctx) == MODE_WIFI

    /** 当前网络在该策略下是否允许联网上传 */
    fun allowNow(ctx: Context, mode: String): Boolean {
        val t = currentType(ctx)
        return when (mode) {
            // The mobile mode allows cellular only, so an upload on Wi-Fi is held back in that
            // mode.
            MODE_MOBILE -> t == MODE_MOBILE
            MODE_ANY -> t.isNotBlank()
            else -> t == MODE_WIFI
        }
    }

    /** 未允许上传时的状态提示 */
    fun blockedHint(mode: String): String = when (mode) {
        MODE_MOBILE -> "当前未用流量，照片已排队，联网后自动补传"
        MODE_ANY -> "当前无网络，照片已排队，联网后自动补传"
        else -> "当前不是 Wi-Fi，照片已排队，切到 Wi-Fi 后自动补传"
    }
}
