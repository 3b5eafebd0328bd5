/*
 * Deletes a member by phone number, then toasts and reloads the activity on success or shows the
 * error message.
 */
package com.zj.sitecamera.ui

import android.widget.Toast
import com.zj.sitecamera.api.ApiClient

suspend fun deleteMember(m: ApiClient.Member, activity: MembersActivity) {
    ApiClient.deleteMember(m.phone)
        .onSuccess { Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show(); activity.load() }
        .onFailure { Toast.makeText(activity, "失败：${it.message}", Toast.LENGTH_LONG).show() }
}
