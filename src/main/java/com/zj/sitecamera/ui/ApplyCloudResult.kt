/*
 * Stores the cloud error, ends loading, then redraws warning, filters and grid.
 */
package com.zj.sitecamera.ui

internal fun GalleryActivity.applyCloudResult(cloudErr: String?) {
    cloudError = cloudErr
    loading = false
    renderCloudWarn(); renderFilters(); bindGrid()
}
