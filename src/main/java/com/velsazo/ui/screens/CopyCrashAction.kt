/*
 * Function object called with no arguments: it joins the crash record's lines with newlines,
 * passes them to copyText, then toasts.
 */
package com.velsazo.ui.screens

import android.content.Context
import com.velsazo.logfox.LogcatCrashRecord

internal class CopyCrashAction(
    private val context: Context,
    private val crash: LogcatCrashRecord
) : () -> Unit {
    override fun invoke() {
        copyText(context, "logfox_crash", crash.lines.joinToString("\n"))
        toast(context, "已复制崩溃日志")
    }
}
