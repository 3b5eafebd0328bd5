/*
 * Sends the edited site fields to the server and resyncs the local list on success; a failure only
 * toasts the error.
 */
package com.zj.sitecamera.ui

import android.widget.EditText
import android.widget.Toast

import com.zj.sitecamera.api.ApiClient

/** 保存站点编辑，成功后重新同步本地列表。 */
internal suspend fun LocationsActivity.saveStation(
    code: String, name: String,
    etLng: EditText, etLat: EditText, etAddr: EditText, etRadius: EditText, etRemark: EditText,
    dirId: String?
) {
    // Blank or non-numeric input becomes 0.0 or 0 rather than failing, so "abc" typed for
    // longitude is saved as 0.0; a null dirId is sent as an empty string.
    val lng = etLng.text.toString().trim().toDoubleOrNull() ?: 0.0
    val lat = etLat.text.toString().trim().toDoubleOrNull() ?: 0.0
    val rad = etRadius.text.toString().trim().toIntOrNull() ?: 0
    val r = ApiClient.saveLocation(code, name, lng, lat, etAddr.text.toString().trim(), rad, etRemark.text.toString().trim(), dirId.orEmpty())
    r.onSuccess {
        Toast.makeText(this, "已保存，正在同步到本机…", Toast.LENGTH_SHORT).show()
        sync()
    }.onFailure { Toast.makeText(this, "保存失败：${it.message}", Toast.LENGTH_LONG).show() }
}
