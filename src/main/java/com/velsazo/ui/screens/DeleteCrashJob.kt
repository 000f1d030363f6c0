/*
 * Deletes one crash record in a suspending sequence. It first removes the record through
 * LogFoxStore on a background dispatcher, then refreshes the lists and state holders, then calls
 * toast. Because the steps run in this order, the refresh reads the store after the deletion.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteCrashJob(
    context: Context,
    crash: LogcatCrashRecord,
    logcatLogs: SnapshotStateList<LogcatEntry>,
    crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    savedFilters: SnapshotStateList<LogcatFilter>,
    recordings: SnapshotStateList<LogcatRecording>,
    settings: MutableState<LogFoxSettings>,
    runtimeState: MutableState<LogFoxRuntimeState>
) {
    // Store work runs on Dispatchers.Default, and the function resumes only after deleteCrash
    // returns.
    withContext(Dispatchers.Default) { LogFoxStore.deleteCrash(crash.id) }
    refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
    toast(context, "已删除崩溃记录")
}
