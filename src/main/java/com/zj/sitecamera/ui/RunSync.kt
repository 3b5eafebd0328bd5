/*
 * Private wrapper that passes the location list straight to doSync.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.data.LocationEntity

private suspend fun LocationsActivity.runSync(list: List<LocationEntity>) { doSync(list) }
