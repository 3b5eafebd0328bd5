/*
 * Sorts districts by their district value in ascending natural order, as compareValues defines it.
 */
package com.zj.sitecamera.ui

class DistrictNameComparator : Comparator<PhotoSyncActivity.InsDistrict> {
    override fun compare(left: PhotoSyncActivity.InsDistrict, right: PhotoSyncActivity.InsDistrict): Int = compareValues(left.district, right.district)
}
