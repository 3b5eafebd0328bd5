package com.zj.sitecamera.api

object ApiConfig {

    /**
     * 公网（域名 + HTTPS）—— 唯一的主力地址。
     */
    const val BASE_URL = "https://camera.example"

    /** 旧的备用入口，现与 BASE_URL 相同。*/
    @Deprecated("v1.4.80 起只有一个 443 入口，直接用 BASE_URL")
    const val BASE_URL_V6 = "https://camera.example"

    /** 内网 HTTP 直连（已停用）*/
    @Deprecated("v1.4.80 起服务端已迁到阿里云，内网直连会让数据分叉，停用")
    const val BASE_URL_LAN = "http://192.168.199.88:8899"

    /** 单个候选 base 的探测超时（毫秒）+ 整体超时窗口。*/
    const val PROBE_TIMEOUT = 3000
    /**
     * Milliseconds; kept equal to PROBE_TIMEOUT by value only, so changing one leaves the other
     * unchanged.
     */
    const val PROBE_WINDOW = 3000

    /** 公网 API 通用超时（毫秒）*/
    const val CONNECT_TIMEOUT = 4000
    /**
     * Milliseconds; reads allow 20 s, five times CONNECT_TIMEOUT.
     */
    const val READ_TIMEOUT = 20000
    const val STATUS_TIMEOUT = 5000
}
