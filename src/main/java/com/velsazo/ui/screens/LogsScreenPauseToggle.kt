/*
 * Flips LogFox between paused and running capture, then resyncs the screen's lists and state from
 * the manager.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording

internal suspend fun logsScreenPauseToggle(runtimeState: MutableState<LogFoxRuntimeState>, logcatLogs: SnapshotStateList<LogcatEntry>, crashSnapshots: SnapshotStateList<LogcatCrashRecord>, savedFilters: SnapshotStateList<LogcatFilter>, recordings: SnapshotStateList<LogcatRecording>, settings: MutableState<LogFoxSettings>) {
    // The new value is the negation of the paused flag held in runtimeState, so it is only as
    // current as the last refresh; runtimeState goes to refreshAsync so the next tap reads the
    // refreshed flag.
    LogFoxManager.pause(!runtimeState.value.paused); refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
}
