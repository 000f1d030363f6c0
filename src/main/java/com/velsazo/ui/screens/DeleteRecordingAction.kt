/*
 * Deletes one recording when it is invoked as a no-argument callback. Invoking it launches a
 * coroutine in the supplied scope. That coroutine removes the recording through LogFoxStore on the
 * default dispatcher, reloads the shared Compose lists, settings and runtime state through
 * refreshAsync, and then shows a confirmation toast. These steps always run in that order inside
 * the one coroutine.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteRecordingAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val recording: LogcatRecording,
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val recordings: SnapshotStateList<LogcatRecording>,
    private val settings: MutableState<LogFoxSettings>,
    private val runtimeState: MutableState<LogFoxRuntimeState>
) : () -> Unit {
    override fun invoke() {
        launchDelete()
    }

    // The delete result is ignored; the lists are refreshed and the toast is shown either way.
    private fun launchDelete() {
        scope.launch {
            withContext(Dispatchers.Default) { LogFoxStore.deleteRecording(recording.id) }
            // If deleteRecording throws, the exception ends the coroutine here, so neither the
            // refresh nor the toast runs.
            refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
            toast(context, "已删除录制文件")
        }
    }

}
