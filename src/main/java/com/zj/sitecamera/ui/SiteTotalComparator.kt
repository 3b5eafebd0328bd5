/*
 * Orders sites by total, largest first, because right is compared before left.
 */
package com.zj.sitecamera.ui

class SiteTotalComparator : Comparator<PhotoSyncActivity.InsSite> {
    override fun compare(left: PhotoSyncActivity.InsSite, right: PhotoSyncActivity.InsSite): Int = compareValues(right.total, left.total)
}
