/*
 * Both functions shift System.currentTimeMillis() by Prefs.clockSkewMs.
 */
package com.zj.sitecamera.util

import com.zj.sitecamera.data.Prefs
import java.util.Date

/** 当前时间：系统时间 + 时钟偏移 */
object TimeUtil {
    fun nowMs(): Long = System.currentTimeMillis() + Prefs.clockSkewMs
    fun now(): Date = Date(nowMs())
}
