/*
 * Deletes a site on the server by its code. Only a successful delete triggers a full sync; a
 * failure just toasts the error message.
 */
package com.zj.sitecamera.ui

import android.widget.Toast

import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.LocationEntity

/** 删除站点，成功后整体刷新列表。 */
internal suspend fun LocationsActivity.deleteLocation(item: LocationEntity) {
    ApiClient.deleteLocation(item.code)
        .onSuccess {
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            sync()
        }
        .onFailure { Toast.makeText(this, "删除失败：${it.message}", Toast.LENGTH_LONG).show() }
}
