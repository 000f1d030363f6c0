/*
 * Clears LogFox's stored logs by calling LogFoxManager.clear with its flag set to true, then
 * reloads every list and state holder on the screen through refreshAsync, and finally shows a
 * confirmation toast.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logsScreenClearLogs(context: Context, logcatLogs: SnapshotStateList<LogcatEntry>, crashSnapshots: SnapshotStateList<LogcatCrashRecord>, savedFilters: SnapshotStateList<LogcatFilter>, recordings: SnapshotStateList<LogcatRecording>, settings: MutableState<LogFoxSettings>, runtimeState: MutableState<LogFoxRuntimeState>) {
    // The clear runs on Dispatchers.Default and must finish before refreshAsync, so the lists
    // reload from already-cleared data.
    withContext(Dispatchers.Default) { LogFoxManager.clear(context, true) }
    refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
    context.toast("已清空 LogFox 内存与系统 logcat 缓冲区")
}
