/*
 * Wraps a town comparator and keeps its result unless it is zero, in which case the sums of each
 * town's site totals decide.
 */
package com.zj.sitecamera.ui

class TownSiteTieBreaker(private val comparator: Comparator<PhotoSyncActivity.InsTown>) : Comparator<PhotoSyncActivity.InsTown> {
    override fun compare(left: PhotoSyncActivity.InsTown, right: PhotoSyncActivity.InsTown): Int {
        var result = comparator.compare(left, right)
        if (result == 0) {
            // Ties are broken by the total photo count of all sites, largest first
            var rightTotal = 0
            for (site in right.sites) {
                rightTotal += site.total
            }

            var leftTotal = 0
            for (site in left.sites) {
                leftTotal += site.total
            }
            // Example: right sites 2+3=5 against left 4 gives a positive result, so left sorts
            // after right.
            result = compareValues(rightTotal, leftTotal)
        }
        return result
    }
}
