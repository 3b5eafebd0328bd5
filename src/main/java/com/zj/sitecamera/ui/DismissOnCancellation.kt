/*
 * Closes the wrapped dialog whenever invoked and ignores the throwable; its function shape fits a
 * coroutine cancellation handler.
 */
package com.zj.sitecamera.ui

import androidx.appcompat.app.AlertDialog

/**
 * 等待确认的协程被取消时关闭弹窗。
 */
internal class DismissOnCancellation(private val dlg: AlertDialog) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        dlg.dismiss()
    }
}
