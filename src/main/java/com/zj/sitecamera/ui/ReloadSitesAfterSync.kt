/*
 * Callable object that, on each invocation, refreshes the activity's sync badge first and then
 * reloads site locations.
 */
package com.zj.sitecamera.ui

// 站点库同步后：刷新同步角标并重新加载站点。
internal class ReloadSitesAfterSync(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshSiteSyncBadge()
        activity.loadLocations()
    }
}
