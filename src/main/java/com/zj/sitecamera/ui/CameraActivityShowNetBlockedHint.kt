/*
 * Shows a toast saying the photo stayed on the device, followed by the hint for the current sync
 * network mode.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.data.Prefs
import com.zj.sitecamera.util.NetUtil

internal fun CameraActivity.showNetBlockedHint() {
    toast("照片已存本机，" + NetUtil.blockedHint(Prefs.syncNetMode))
}
