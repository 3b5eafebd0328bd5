/*
 * Shows a bottom-sheet screen with the current position, altitude, address, satellite count and
 * accuracy, and lists that position converted into every coordinate system in GeoUtil.CRS_LIST.
 * The screen starts from a snapshot passed in the launching intent. A last-known fix and live
 * GPS/network fixes then overwrite it, while GNSS status callbacks update the satellite figures.
 * Each of these updates writes the shared fields and calls render(), which redraws all text and
 * rebuilds the coordinate rows. Live updates need fine-location permission; without it only the
 * intent snapshot is shown, and the listeners registered in onCreate are removed in onDestroy.
 */
package com.zj.sitecamera.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zj.sitecamera.R
import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.GeoUtil

// 「定位详情」底部抽屉
class LocationDetailActivity : BaseActivity() {

    /**
     * A null lat or lng means no position yet; render then shows dashes and each coordinate row
     * shows "定位中…".
     */
    private var lat: Double? = null
    private var lng: Double? = null
    private var alt: Double? = null
    private var address: String = ""
    /**
     * Negative values mean "unknown"; render treats anything not above zero as missing, so a
     * reported accuracy of exactly 0 also shows as "—".
     */
    private var accuracy: Float = -1f
    private var satCount: Int = -1
    private var satUsed: Int = -1
    private var gnssCallback: GnssStatus.Callback? = null

    private lateinit var locationManager: LocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            lat = loc.latitude
            lng = loc.longitude
            // Altitude and accuracy change only when the fix carries them, so a fix without
            // altitude keeps the earlier value, possibly the intent's.
            if (loc.hasAltitude()) alt = loc.altitude
            if (loc.hasAccuracy()) accuracy = loc.accuracy
            render()
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_detail)
        // 底部抽屉样式：贴底、全宽
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        findViewById<TextView>(R.id.btnSheetClose).setOnClickListener { finish() }

        // 接收主页面传来的快照（如果有）
        if (intent.hasExtra("lat")) lat = intent.getDoubleExtra("lat", 0.0)
        if (intent.hasExtra("lng")) lng = intent.getDoubleExtra("lng", 0.0)
        if (intent.hasExtra("alt")) alt = intent.getDoubleExtra("alt", 0.0)
        // A missing "addr" extra becomes empty, which render shows as the "正在反查…" placeholder;
        // nothing in this class sets address afterwards.
        address = intent.getStringExtra("addr").orEmpty()

        // locationManager is lateinit and must be assigned before startLive and registerGnss use
        // it; the first render shows the snapshot before any live data arrives.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        render()
        startLive()
        registerGnss()
    }

    private fun render() {
        val la = lat
        val ln = lng
        val crsCode = Prefs.crs
        val info = GeoUtil.crsInfo(crsCode)
        findViewById<TextView>(R.id.tvLocTag).text = "当前：GPS 高精准定位 · ${info.code}"

        if (la != null && ln != null) {
            // Coordinates are converted into the currently selected system; the result is
            // destructured as (lat, lng), but longitude is displayed first.
            val (lat2, lng2) = GeoUtil.convert(la, ln, crsCode)
            findViewById<TextView>(R.id.tvLatLng).text =
                "经度：${GeoUtil.fmt(lng2)}　纬度：${GeoUtil.fmt(lat2)}"
            findViewById<TextView>(R.id.tvAlt).text =
                alt?.let { "海拔：${"%.1f".format(it)} 米" } ?: "海拔：—"
        } else {
            findViewById<TextView>(R.id.tvLatLng).text = "经度：—　纬度：—"
            findViewById<TextView>(R.id.tvAlt).text = "海拔：—"
        }

        findViewById<TextView>(R.id.tvAddr).text =
            "地址：" + (if (address.isBlank()) "正在反查…" else address)

        val sat = buildString {
            // Example: satCount 12, satUsed 8 and accuracy 4.7 give "卫星：12 颗（参与解算 8）· 精度 ±4 m",
            // because toInt truncates rather than rounds.
            if (satCount > 0 && accuracy > 0) {
                append("卫星：$satCount 颗（参与解算 $satUsed）")
                append("· 精度 ±${accuracy.toInt()} m")
            } else if (satCount > 0) {
                append("卫星：$satCount 颗（参与解算 $satUsed）")
                append("· 精度 —")
            } else if (accuracy > 0) {
                append("卫星：— 颗 · 精度 ±${accuracy.toInt()} m")
            } else {
                append("卫星：— 颗 · 精度 —")
            }
        }
        findViewById<TextView>(R.id.tvSat).text = sat
        findViewById<TextView>(R.id.tvCrsLabel).text = "坐标系（当前使用 $crsCode，切换在全局设置）"

        // The rows are rebuilt on every render, so this runs on each fix and on each GNSS status
        // event.
        buildCrsRows()
    }

    private fun buildCrsRows() {
        val box = findViewById<LinearLayout>(R.id.crsList)
        // Clearing first keeps repeated renders from piling up duplicate rows and dividers.
        box.removeAllViews()
        val la = lat
        val ln = lng
        GeoUtil.CRS_LIST.forEachIndexed { idx, c ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_crs_row, box, false)
            // Prefs.crs is read for each row; only the matching row gets the filled dot and the
            // "当前使用" tag.
            val active = (c.code == Prefs.crs)
            val dot = row.findViewById<View>(R.id.crsDot)
            dot.setBackgroundResource(if (active) R.drawable.bg_dot_on else R.drawable.bg_dot)
            row.findViewById<TextView>(R.id.tvCrsName).text = c.label
            val tag = row.findViewById<TextView>(R.id.tvCrsTag)
            if (active) {
                tag.visibility = View.VISIBLE
                tag.text = "当前使用"
            } else {
                tag.visibility = View.GONE
            }
            val coord = row.findViewById<TextView>(R.id.tvCrsCoord)
            coord.text = if (la != null && ln != null) {
                val (lat2, lng2) = GeoUtil.convert(la, ln, c.code)
                "经度：${GeoUtil.fmt(lng2)}，纬度：${GeoUtil.fmt(lat2)}"
            } else "定位中…"
            row.findViewById<TextView>(R.id.tvCrsNote).text = c.note
            // 点击提示：坐标系切换入口在全局设置（管理员）
            row.setOnClickListener {
                Toast.makeText(this, "切换坐标系：设置 → 全局设置（管理员）→ 坐标系选择", Toast.LENGTH_LONG).show()
            }
            box.addView(row)
            // A divider goes between rows but not after the last one; it is 1 px high and inset by
            // dp(14).
            if (idx != GeoUtil.CRS_LIST.lastIndex) {
                val line = View(this).apply {
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    lp.marginStart = dp(14)
                    layoutParams = lp
                    setBackgroundColor(ContextCompat.getColor(this@LocationDetailActivity, R.color.line))
                }
                box.addView(line)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLive() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        try {
            // Example: a locIntervalSec of 5 gives 5000 ms. Because the minimum distance is 0,
            // updates depend on time alone, and both providers feed the same listener, so the
            // latest fix from either provider wins.
            val interval = Prefs.locIntervalSec * 1000L
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, interval, 0f, listener, mainLooper)
            }
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, interval, 0f, listener, mainLooper)
            }
            // The last-known GPS fix is preferred over the network fix, and either one replaces
            // the intent snapshot.
            val last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (last != null) {
                lat = last.latitude; lng = last.longitude
                if (last.hasAltitude()) alt = last.altitude
                if (last.hasAccuracy()) accuracy = last.accuracy
                render()
            }
        } catch (_: SecurityException) {}
    }

    @SuppressLint("MissingPermission")
    private fun registerGnss() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val cb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // satCount counts every satellite the status reports, while satUsed counts only
                // those for which usedInFix is true.
                satCount = status.satelliteCount
                var used = 0
                for (i in 0 until status.satelliteCount) {
                    if (status.usedInFix(i)) used++
                }
                satUsed = used
                render()
            }
        }
        gnssCallback = cb
        try {
            // API 30 and above use the executor overload on mainExecutor; older versions fall back
            // to the deprecated overload, and any failure is ignored, leaving the satellite fields
            // at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.registerGnssStatusCallback(mainExecutor, cb)
            } else {
                @Suppress("DEPRECATION")
                locationManager.registerGnssStatusCallback(cb)
            }
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each removal is wrapped separately, so a failure to remove location updates does not
        // stop the GNSS callback from being unregistered.
        try { locationManager.removeUpdates(listener) } catch (_: Exception) {}
        gnssCallback?.let {
            try {
                locationManager.unregisterGnssStatusCallback(it)
            } catch (_: Exception) {}
        }
    }

    /**
     * Converts dp to pixels by truncation; for example, at a density of 2.75, dp(14) is 38.5,
     * which becomes 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
