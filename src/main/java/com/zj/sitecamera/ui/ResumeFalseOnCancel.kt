/*
 * Cancel listener for a confirmation dialog that completes the waiting continuation with false;
 * the isActive check skips one that already has a result.
 */
package com.zj.sitecamera.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnCancelListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 确认弹窗被取消（返回键/点外部）→ 视为拒绝。
 */
internal class ResumeFalseOnCancel(
    private val cont: CancellableContinuation<Boolean>,
) : OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        if (cont.isActive) cont.resume(false)
    }
}
