/*
 * Deletes a stored filter by id off the main thread, then hands every screen state holder to
 * refreshAsync so the shown lists can be reloaded from the store.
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

internal suspend fun deleteFilterAndRefresh(
    id: Long,
    logcatLogs: SnapshotStateList<LogcatEntry>,
    crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    savedFilters: SnapshotStateList<LogcatFilter>,
    recordings: SnapshotStateList<LogcatRecording>,
    settings: MutableState<LogFoxSettings>,
    runtimeState: MutableState<LogFoxRuntimeState>,
) {
    // withContext suspends until the delete returns, so the refresh never begins before the store
    // call has finished.
    withContext(Dispatchers.Default) {
        LogFoxStore.deleteFilter(id)
    }
    // All six holders are passed, not only savedFilters, and none of them is edited directly here.
    refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
}
