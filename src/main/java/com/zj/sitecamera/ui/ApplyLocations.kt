/*
 * Stores the given locations and their count, toggles the empty hint, then calls rebuild and
 * refreshHeader.
 */
package com.zj.sitecamera.ui

import android.view.View
import com.zj.sitecamera.data.LocationEntity

internal suspend fun LocationsActivity.applyLocations(list: List<LocationEntity>) {
    locations = list
    localCount = list.size
    // Sync state is recomputed only once inSync already holds a value.
    if (inSync != null) recomputeSyncFromLocal()
    binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    rebuild()
    refreshHeader()
}
