/*
 * Exports one crash through LogFoxStore on Dispatchers.Default and passes the zip flag straight
 * through.
 */
package com.velsazo.ui.screens

import android.content.Context
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatCrashRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportCrashJob(context: Context, crash: LogcatCrashRecord, zip: Boolean) {
    val output = withContext(Dispatchers.Default) { LogFoxStore.exportCrash(crash.id, zip) }
    // A null result skips both calls silently; otherwise the absolute path is copied and also
    // shown in the toast.
    output?.let {
        copyText(context, "logfox_crash_export", it.absolutePath)
        toast(context, "已导出: ${it.absolutePath}")
    }
}
