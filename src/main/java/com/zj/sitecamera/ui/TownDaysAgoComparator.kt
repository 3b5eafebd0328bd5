/*
 * Orders towns by daysAgo, largest first, since right precedes left.
 */
package com.zj.sitecamera.ui

class TownDaysAgoComparator : Comparator<PhotoSyncActivity.InsTown> {
    override fun compare(left: PhotoSyncActivity.InsTown, right: PhotoSyncActivity.InsTown): Int = compareValues(right.daysAgo, left.daysAgo)
}
