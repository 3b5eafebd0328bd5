/*
 * Private wrapper whose only step is calling refreshDirs.
 */
package com.zj.sitecamera.ui

private suspend fun LocationsActivity.syncDirs() {
    refreshDirs()
}
