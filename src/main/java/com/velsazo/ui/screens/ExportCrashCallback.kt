/*
 * Callback that takes a zip flag: each invoke launches exportCrashJob in the captured scope with
 * that flag, so the caller never suspends.
 */
package com.velsazo.ui.screens

import android.content.Context
import com.velsazo.logfox.LogcatCrashRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportCrashCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val crash: LogcatCrashRecord
) : (Boolean) -> Unit {
    override fun invoke(zip: Boolean) {
        scope.launch { exportCrashJob(context, crash, zip) }
    }
}
