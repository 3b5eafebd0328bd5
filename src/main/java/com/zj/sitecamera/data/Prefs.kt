/*
 * Keeps the app's shooting preferences, watermark settings, weather and clock caches, session and
 * role fields, sync state and admin lock data in one private SharedPreferences file. Each property
 * reads its key on every access, falling back to a fixed default, and each setter writes straight
 * back, so this object holds no copies of values. init must run before any property or migration
 * is touched, because every accessor goes through sp. The three migrate functions each check and
 * set their own flag key, so each one makes its change at most once for a given preferences file.
 */
package com.zj.sitecamera.data

import android.content.Context
import android.content.SharedPreferences

/** 全局 SharedPreferences 轻量封装（偏好与水印配置）。 */
object Prefs {
    /**
     * Assigned only by init; any getter, setter or migration called before init fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // Android hands back the same SharedPreferences instance for the same name in a process,
        // so calling init again just reassigns the same store and drops no values.
        sp = context.getSharedPreferences("site_camera_prefs", Context.MODE_PRIVATE)
    }

    // —— 拍摄偏好 ——
    var mirrorFront: Boolean // 前置照片是否镜像（默认开）
        get() = sp.getBoolean("mirror_front", true)
        set(v) = sp.edit().putBoolean("mirror_front", v).apply()
    /**
     * Every setter here opens its own editor and calls apply(). The in-memory value changes at
     * once, so the next getter sees it, while the disk write happens in the background. Setting
     * several properties in a row makes several separate edits, not one batch.
     */
    var shutterSound: Boolean // 快门音
        get() = sp.getBoolean("shutter_sound", true)
        set(v) = sp.edit().putBoolean("shutter_sound", v).apply()
    /**
     * Defaults to off, unlike the other shooting toggles around it.
     */
    var saveOriginal: Boolean // 同时保存原图
        get() = sp.getBoolean("save_original", false)
        set(v) = sp.edit().putBoolean("save_original", v).apply()
    /**
     * Defaults to on; a missing key reads as true.
     */
    var autoSave: Boolean // 拍后自动保存
        get() = sp.getBoolean("auto_save", true)
        set(v) = sp.edit().putBoolean("auto_save", v).apply()
    /**
     * Stored as given: no clamping or range check happens here, so callers must keep the value
     * sensible.
     */
    var imageLongSide: Int // 导出图长边像素
        get() = sp.getInt("image_long_side", 2560)
        set(v) = sp.edit().putInt("image_long_side", v).apply()
    /**
     * Not limited to any range here; a value outside what the encoder accepts is stored unchanged.
     */
    var jpegQuality: Int // JPEG 质量
        get() = sp.getInt("jpeg_quality", 85)
        set(v) = sp.edit().putInt("jpeg_quality", v).apply()

    // —— 水印内容开关 ——
    var wmTime: Boolean
        get() = sp.getBoolean("wm_time", true)
        set(v) = sp.edit().putBoolean("wm_time", v).apply()
    /**
     * The time, address, coordinate and place toggles default to on; altitude, weather, signature,
     * remark and mark default to off.
     */
    var wmAddress: Boolean
        get() = sp.getBoolean("wm_address", true)
        set(v) = sp.edit().putBoolean("wm_address", v).apply()
    /**
     * Default true.
     */
    var wmLatLng: Boolean
        get() = sp.getBoolean("wm_lat_lng", true)
        set(v) = sp.edit().putBoolean("wm_lat_lng", v).apply()
    // 位置显示名
    var wmPlace: Boolean
        get() = sp.getBoolean("wm_place", true)
        set(v) = sp.edit().putBoolean("wm_place", v).apply()
    /**
     * Default false, so altitude appears only after it is turned on.
     */
    var wmAlt: Boolean
        get() = sp.getBoolean("wm_alt", false)
        set(v) = sp.edit().putBoolean("wm_alt", v).apply()
    /**
     * Default false.
     */
    var wmWeather: Boolean
        get() = sp.getBoolean("wm_weather", false)
        set(v) = sp.edit().putBoolean("wm_weather", v).apply()
    // 签名行开关
    var wmSignature: Boolean
        get() = sp.getBoolean("wm_signature", false)
        set(v) = sp.edit().putBoolean("wm_signature", v).apply()
    /**
     * Default false; the remark text itself is kept separately in remark.
     */
    var wmRemark: Boolean
        get() = sp.getBoolean("wm_remark", false)
        set(v) = sp.edit().putBoolean("wm_remark", v).apply()
    /**
     * The elvis turns a null from getString into an empty string, so callers always get a non-null
     * String; empty stands for "not set".
     */
    var inspectorName: String
        get() = sp.getString("inspector_name", "") ?: ""
        set(v) = sp.edit().putString("inspector_name", v).apply()
    /**
     * Same empty-string default as inspectorName.
     */
    var remark: String
        get() = sp.getString("remark", "") ?: ""
        set(v) = sp.edit().putString("remark", v).apply()

    // 就近匹配半径
    var matchRadius: Int
        get() = sp.getInt("match_radius", 600)
        set(v) = sp.edit().putInt("match_radius", v).apply()

    // —— 水印样式 ——
    var wmPreset: String // 水印预设，默认 standard
        get() = sp.getString("wm_preset", "standard") ?: "standard"
        set(v) = sp.edit().putString("wm_preset", v).apply()
    /**
     * Integer with default 100. It is a different setting from fontScale below, which is a Float
     * with default 1.0.
     */
    var textScale: Int // 字体缩放，默认 100
        get() = sp.getInt("text_scale", 100)
        set(v) = sp.edit().putInt("text_scale", v).apply()
    /**
     * Colors are kept as text, default "#FFFFFF". Nothing is parsed or checked here, so a
     * malformed string is stored and returned as is.
     */
    var wmFontColor: String // 水印文字色
        get() = sp.getString("wm_font_color", "#FFFFFF") ?: "#FFFFFF"
        set(v) = sp.edit().putString("wm_font_color", v).apply()
    /**
     * Same handling as wmFontColor, default "#16324F".
     */
    var wmBgColor: String // 水印背景色
        get() = sp.getString("wm_bg_color", "#16324F") ?: "#16324F"
        set(v) = sp.edit().putString("wm_bg_color", v).apply()
    /**
     * Default 80, with no range check.
     */
    var wmBgAlpha: Int // 背景不透明度
        get() = sp.getInt("wm_bg_alpha", 80)
        set(v) = sp.edit().putInt("wm_bg_alpha", v).apply()
    /**
     * Free-form string. Only the default "classic" is fixed here.
     */
    var wmStyle: String // 水印样式，默认 classic
        get() = sp.getString("wm_style", "classic") ?: "classic"
        set(v) = sp.edit().putString("wm_style", v).apply()
    /**
     * The format code is stored and returned verbatim. This object does not interpret it.
     */
    var wmTimeFmt: String // 时间格式，默认 "ymdhmsw"
        get() = sp.getString("wm_time_fmt", "ymdhmsw") ?: "ymdhmsw"
        set(v) = sp.edit().putString("wm_time_fmt", v).apply()
    /**
     * Default false.
     */
    var wmMark: Boolean // 水印标识开关
        get() = sp.getBoolean("wm_mark", false)
        set(v) = sp.edit().putBoolean("wm_mark", v).apply()

    // —— 天气缓存 ——
    var weatherText: String
        get() = sp.getString("weather_text", "") ?: ""
        set(v) = sp.edit().putString("weather_text", v).apply()
    /**
     * 0L means no weather has been cached yet.
     */
    var weatherAt: Long
        get() = sp.getLong("weather_at", 0L)
        set(v) = sp.edit().putLong("weather_at", v).apply()
    /**
     * SharedPreferences has no double type, so the value goes in as its raw 64-bit pattern and is
     * rebuilt from it. The round trip is exact: writing 31.5 reads back exactly 31.5. A missing
     * key reads as bits 0L, which decodes to 0.0.
     */
    var weatherLat: Double
        get() = java.lang.Double.longBitsToDouble(sp.getLong("weather_lat", 0L))
        set(v) = sp.edit().putLong("weather_lat", java.lang.Double.doubleToRawLongBits(v)).apply()
    /**
     * Same bit-pattern storage as weatherLat.
     */
    var weatherLng: Double
        get() = java.lang.Double.longBitsToDouble(sp.getLong("weather_lng", 0L))
        set(v) = sp.edit().putLong("weather_lng", java.lang.Double.doubleToRawLongBits(v)).apply()

    // —— 自动同步网络模式 ——
    var syncNetMode: String // 默认 any
        get() = sp.getString("sync_net_mode", "any") ?: "any"
        set(v) = sp.edit().putString("sync_net_mode", v).apply()
    /** 一次性迁移：未设置过同步网络模式时写入 any。 */
    fun migrateSyncNetDefaultAny() {
        // Returns at once once the flag exists, so the body after this line runs at most once per
        // preferences file.
        if (sp.getBoolean("sync_net_migrated_v1442", false)) return
        // The flag is written before the check below, so later calls skip the migration whether or
        // not anything gets changed.
        sp.edit().putBoolean("sync_net_migrated_v1442", true).apply()
        // contains tests only whether the key exists. Any value already stored is kept, whatever
        // it is.
        if (!sp.contains("sync_net_mode")) {
            // Writes the same value the getter already returns as its default. The effect is that
            // the key now exists, so later contains checks find it.
            sp.edit().putString("sync_net_mode", "any").apply()
        }
    }

    // —— 会话与用户 ——
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()
    /**
     * Like the other session strings, this defaults to empty.
     */
    var userPhone: String
        get() = sp.getString("user_phone", "") ?: ""
        set(v) = sp.edit().putString("user_phone", v).apply()
    /**
     * Default empty string.
     */
    var userName: String
        get() = sp.getString("user_name", "") ?: ""
        set(v) = sp.edit().putString("user_name", v).apply()
    /**
     * Default empty string.
     */
    var userOrgId: String
        get() = sp.getString("user_org_id", "") ?: ""
        set(v) = sp.edit().putString("user_org_id", v).apply()
    // 负责团队完整路径
    var teamPath: String
        get() = sp.getString("team_path", "") ?: ""
        set(v) = sp.edit().putString("team_path", v).apply()

    // 位置共用状态文字，仅展示
    var scopeText: String
        get() = sp.getString("scope_text", "") ?: ""
        set(v) = sp.edit().putString("scope_text", v).apply()

    // 水印 LOGO 透明度
    var logoAlpha: Int
        get() = sp.getInt("logo_alpha", 100)
        set(v) = sp.edit().putInt("logo_alpha", v).apply()

    // 水印 LOGO 尺寸（默认 44）
    var logoSize: Int
        get() = sp.getInt("logo_size", 44)
        set(v) = sp.edit().putInt("logo_size", v).apply()

    // 水印是否显示 LOGO（默认开）
    var logoOn: Boolean
        get() = sp.getBoolean("logo_on", true)
        set(v) = sp.edit().putBoolean("logo_on", v).apply()

    // 照片比例，默认 16:9
    var photoRatio: String
        get() = sp.getString("photo_ratio", "16:9") ?: "16:9"
        set(v) = sp.edit().putString("photo_ratio", v).apply()

    // 位置显示风格，默认 both
    var placeStyle: String
        get() = sp.getString("place_style", "both") ?: "both"
        set(v) = sp.edit().putString("place_style", v).apply()
    /**
     * Plain string, default empty. This object gives it no format.
     */
    var lastSync: String
        get() = sp.getString("last_sync", "") ?: ""
        set(v) = sp.edit().putString("last_sync", v).apply()
    // 联网对时偏差与对时时间
    var clockSkewMs: Long
        get() = sp.getLong("clock_skew_ms", 0L)
        set(v) = sp.edit().putLong("clock_skew_ms", v).apply()
    /**
     * 0L means the clock has never been checked. It is stored next to clockSkewMs but not tied to
     * it here.
     */
    var clockCheckedAt: Long
        get() = sp.getLong("clock_checked_at", 0L)
        set(v) = sp.edit().putLong("clock_checked_at", v).apply()
    // 相册根目录名
    var folderRoot: String
        get() = sp.getString("folder_root", "站点水印相机") ?: "站点水印相机"
        set(v) = sp.edit().putString("folder_root", v).apply()

    // —— 账号角色 ——
    var userRole: String
        get() = sp.getString("user_role", "") ?: ""
        set(v) = sp.edit().putString("user_role", v).apply()
    /**
     * Worked out from userRole on every read and never stored. The comparison is exact and
     * case-sensitive: "admin" gives true, while "Admin" or an empty role gives false.
     */
    val isAdmin: Boolean get() = userRole == "admin"

    // —— 最近一次同步错误 ——
    var lastSyncError: String
        get() = sp.getString("last_sync_error", "") ?: ""
        set(v) = sp.edit().putString("last_sync_error", v).apply()

    // —— 配置同步 ——
    // 水印配置修订号
    var wmRev: Long
        get() = sp.getLong("wm_rev", 0L)
        set(v) = sp.edit().putLong("wm_rev", v).apply()
    // 已选择跳过的水印修订号
    var wmSkipRev: Long
        get() = sp.getLong("wm_skip_rev", 0L)
        set(v) = sp.edit().putLong("wm_skip_rev", v).apply()
    // 已选用的服务器水印
    var wmServerSelected: String
        get() = sp.getString("wm_server_selected", "") ?: ""
        set(v) = sp.edit().putString("wm_server_selected", v).apply()
    // 是否已提示过水印通知
    var wmNotifyAsked: Boolean
        get() = sp.getBoolean("wm_notify_asked", false)
        set(v) = sp.edit().putBoolean("wm_notify_asked", v).apply()
    // 分配区域名（仅供展示）
    var areaName: String
        get() = sp.getString("area_name", "") ?: ""
        set(v) = sp.edit().putString("area_name", v).apply()
    // 所属团队邀请码
    var teamInvite: String
        get() = sp.getString("team_invite", "") ?: ""
        set(v) = sp.edit().putString("team_invite", v).apply()

    // —— 云端监听 ——
    // 上次记录的云端数量（-1=尚未记录）
    var lastCloudCount: Int
        get() = sp.getInt("last_cloud_count", -1)
        set(v) = sp.edit().putInt("last_cloud_count", v).apply()
    // 最近一次云端检查时间（ms）
    var lastCloudCheckAt: Long
        get() = sp.getLong("last_cloud_check_at", 0L)
        set(v) = sp.edit().putLong("last_cloud_check_at", v).apply()
    // 上次记录的层级指纹
    var lastHierFingerprint: String
        get() = sp.getString("last_hier_fp", "") ?: ""
        set(v) = sp.edit().putString("last_hier_fp", v).apply()
    // 上次记录的云端目录数（-1=尚未记录）
    var lastCloudDirCount: Int
        get() = sp.getInt("last_cloud_dir_count", -1)
        set(v) = sp.edit().putInt("last_cloud_dir_count", v).apply()
    // 上次记录的本地目录数（-1=尚未记录）
    var lastLocalDirCount: Int
        get() = sp.getInt("last_local_dir_count", -1)
        set(v) = sp.edit().putInt("last_local_dir_count", v).apply()
    // 是否有待同步到服务器的站点变更
    var siteSyncPending: Boolean
        get() = sp.getBoolean("site_sync_pending", false)
        set(v) = sp.edit().putBoolean("site_sync_pending", v).apply()
    // 相册可见范围，默认 team
    var photoViewScope: String
        get() = sp.getString("photo_view_scope", "team") ?: "team"
        set(v) = sp.edit().putString("photo_view_scope", v).apply()
    // 删除范围，默认 own
    var photoDeleteScope: String
        get() = sp.getString("photo_delete_scope", "own") ?: "own"
        set(v) = sp.edit().putString("photo_delete_scope", v).apply()
    // 自动同步云端相册（默认开）
    var photoAutoSync: Boolean
        get() = sp.getBoolean("photo_auto_sync", true)
        set(v) = sp.edit().putBoolean("photo_auto_sync", v).apply()
    // 手动同步开关（默认关）
    var photoManualSync: Boolean
        get() = sp.getBoolean("photo_manual_sync", false)
        set(v) = sp.edit().putBoolean("photo_manual_sync", v).apply()
    // 相册列数：仅 3 或 4（其它一律回退 4）
    var galleryCols: Int
        get() { val v = sp.getInt("gallery_cols", 4); return if (v == 3 || v == 4) v else 4 }
        set(v) = sp.edit().putInt("gallery_cols", if (v == 3 || v == 4) v else 4).apply()
    // 坐标系，默认 WGS84
    var crs: String
        get() = sp.getString("crs", "WGS84") ?: "WGS84"
        set(v) = sp.edit().putString("crs", v).apply()

    // 云端地址
    var cloudUrl: String
        get() = sp.getString("cloud_url", "") ?: ""
        set(v) = sp.edit().putString("cloud_url", v).apply()

    // 定位间隔（秒）
    var locIntervalSec: Int
        get() = sp.getInt("loc_interval_sec", 5)
        set(v) = sp.edit().putInt("loc_interval_sec", v).apply()
    /** 一次性迁移：定位间隔旧值 2 秒改为 5 秒。 */
    fun migrateLocInterval5s() {
        // Once-only guard, the same pattern as migrateSyncNetDefaultAny.
        if (sp.getBoolean("loc_interval_migrated_5s", false)) return
        // The flag is set before the check, so the interval is looked at only once.
        sp.edit().putBoolean("loc_interval_migrated_5s", true).apply()
        // The -1 fallback means a missing key never equals 2, so no value gets written when the
        // user never set one. Only an exact 2 changes: a stored 3 stays 3.
        if (sp.getInt("loc_interval_sec", -1) == 2) {
            // Writes 5, the same value the getter returns as its default.
            sp.edit().putInt("loc_interval_sec", 5).apply()
        }
    }

    // —— 管理员认证 ——
    /** 管理员密码哈希 */
    var adminPwdHash: String
        get() = sp.getString("admin_pwd_hash", "") ?: ""
        set(v) = sp.edit().putString("admin_pwd_hash", v).apply()
    /**
     * Kept as a plain string next to adminPwdHash. This object only stores the pair; it does no
     * hashing or comparing.
     */
    var adminPwdSalt: String
        get() = sp.getString("admin_pwd_salt", "") ?: ""
        set(v) = sp.edit().putString("admin_pwd_salt", v).apply()
    /** 管理员密码失败次数 */
    var adminFailCount: Int
        get() = sp.getInt("admin_fail_count", 0)
        set(v) = sp.edit().putInt("admin_fail_count", v).apply()
    /**
     * Default 0. Together with adminFailCount it is only stored here; nothing in this object reads
     * the clock or acts on the lock.
     */
    var adminLockUntil: Long
        get() = sp.getLong("admin_lock_until", 0)
        set(v) = sp.edit().putLong("admin_lock_until", v).apply()

    /** 字号缩放（1.0=默认） */
    var fontScale: Float
        get() = sp.getFloat("font_scale", 1.0f)
        set(v) = sp.edit().putFloat("font_scale", v).apply()

    /** 已提示过更新的版本号 */
    var updatePromptedCode: Int
        get() = sp.getInt("update_prompted_code", 0)
        set(v) = sp.edit().putInt("update_prompted_code", v).apply()

    // 团队 LOGO 本地缓存
    var teamLogo: String
        get() = sp.getString("team_logo", "") ?: ""
        set(v) = sp.edit().putString("team_logo", v).apply()

    // 本地目录缓存
    var dirsCache: String
        get() = sp.getString("dirs_cache", "") ?: ""
        set(v) = sp.edit().putString("dirs_cache", v).apply()

    /** 同步目标目录 */
    var syncTargetDir: String
        get() = sp.getString("sync_target_dir", "") ?: ""
        set(v) = sp.edit().putString("sync_target_dir", v).apply()

    // 地址层级（逗号分隔），默认 city,dist
    var addrLevels: String
        get() = sp.getString("addr_levels", "city,dist") ?: "city,dist"
        set(v) = sp.edit().putString("addr_levels", v).apply()
    /** 一次性迁移：地址层级 city,dist,town 改回 city,dist。 */
    fun migrateAddrLevelsCityDist() {
        // Once-only guard for the address-level migration.
        if (sp.getBoolean("addr_levels_migrated_citydist", false)) return
        // The flag is written first, so a value set after this first run is never rewritten by
        // this function.
        sp.edit().putBoolean("addr_levels_migrated_citydist", true).apply()
        // The null default makes a missing key compare as null rather than as the getter's
        // default, so nothing gets written for it. The match is exact: "city,dist,town" is
        // rewritten, but "city,town" or "city,dist,town,x" are left alone.
        if (sp.getString("addr_levels", null) == "city,dist,town") {
            // The replacement equals the getter's default, so afterwards the stored value and the
            // fallback agree.
            sp.edit().putString("addr_levels", "city,dist").apply()
        }
    }

    // 服务端下发的就近匹配半径，默认 0
    var serverRadius: Int
        get() = sp.getInt("server_radius", 0)
        set(v) = sp.edit().putInt("server_radius", v).apply()
}
