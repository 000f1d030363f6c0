/*
 * Turns a stored filter on or off by id on the Default dispatcher, then passes every screen state
 * holder to refreshAsync once the store call has returned.
 */
package com.velsazo.ui.screens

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

internal suspend fun setFilterEnabledAndRefresh(
    id: Long,
    enabled: Boolean,
    logcatLogs: SnapshotStateList<LogcatEntry>,
    crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    savedFilters: SnapshotStateList<LogcatFilter>,
    recordings: SnapshotStateList<LogcatRecording>,
    settings: MutableState<LogFoxSettings>,
    runtimeState: MutableState<LogFoxRuntimeState>,
) {
    // The change is awaited before the refresh starts; no UI list is edited directly here.
    withContext(Dispatchers.Default) {
        LogFoxStore.setFilterEnabled(id, enabled)
    }
    refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
}
