/*
 * Dismiss listener that completes the continuation with false only if nothing resumed it first, so
 * a dismissal after a button answer changes nothing.
 */
package com.zj.sitecamera.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 确认弹窗关闭时，若尚未给出结果 → 视为拒绝。
 */
internal class ResumeFalseOnDismiss(
    private val cont: CancellableContinuation<Boolean>,
) : OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        if (cont.isActive) cont.resume(false)
    }
}
