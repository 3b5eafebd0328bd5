package com.zj.sitecamera.ui

fun publishInspection(
    activity: PhotoSyncActivity,
    period: Int,
    districts: List<PhotoSyncActivity.InsDistrict>,
    unmatched: List<PhotoSyncActivity.InsSite>,
    summary: PhotoSyncActivity.InsSummary
) {
    // Stored before the check below, so a period that is no longer selected still gets cached.
    activity.insCacheByPeriod.put(period, Triple(districts, unmatched, summary))
    // Only refresh the screen when the loaded period is still the selected one
    if (period == activity.insPeriod) {
        activity.insCache = districts
        activity.insUnmatched = unmatched
        activity.insSummary = summary
        // Runs after all three fields are set, so build sees one period's data.
        activity.build()
    }
}
