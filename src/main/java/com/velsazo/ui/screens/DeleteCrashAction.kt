/*
 * Wraps crash deletion as a no-argument callback. The constructor captures the crash, the scope,
 * and every list and state holder that the later refresh needs. Each invoke launches
 * deleteCrashJob in that scope and returns at once, without waiting for the work to finish.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCrashAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val crash: LogcatCrashRecord,
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val recordings: SnapshotStateList<LogcatRecording>,
    private val settings: MutableState<LogFoxSettings>,
    private val runtimeState: MutableState<LogFoxRuntimeState>
) : () -> Unit {
    override fun invoke() {
        // The work is launched rather than called because deleteCrashJob suspends; cancelling the
        // scope also cancels a deletion that has not yet finished.
        scope.launch {
            deleteCrashJob(context, crash, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
        }
    }
}
