/*
 * Button handler that answers a pending confirmation with false, and skips the resume when the
 * continuation is no longer active.
 */
package com.zj.sitecamera.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ResumeFalseOnClick(
    private val cont: CancellableContinuation<Boolean>,
) : OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (cont.isActive) cont.resume(false)
    }
}
