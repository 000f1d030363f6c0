/*
 * Stores the filter being edited as a new saved filter, then puts the stored name into the name
 * field, reloads screen state and shows a toast, in that order.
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

internal suspend fun saveTransientFilter(
    context: Context,
    transientFilter: LogcatFilter,
    filterName: MutableState<String>,
    savedFilters: SnapshotStateList<LogcatFilter>,
    logcatLogs: SnapshotStateList<LogcatEntry>,
    crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    recordings: SnapshotStateList<LogcatRecording>,
    settings: MutableState<LogFoxSettings>,
    runtimeState: MutableState<LogFoxRuntimeState>,
) {
    val saved = withContext(Dispatchers.Default) {
        // A blank or whitespace-only name falls back to a numbered default; with two saved filters
        // the number is 3.
        val name = filterName.value.ifBlank { "过滤器 ${savedFilters.size + 1}" }
        // copy leaves transientFilter unchanged and gives the saved one an id taken from the wall
        // clock in milliseconds.
        LogFoxStore.saveFilter(transientFilter.copy(id = System.currentTimeMillis(), name = name))
    }
    // Uses the name from the saved result, so a generated default appears in the field.
    filterName.value = saved.name
    refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
    // Runs only after refreshAsync has returned.
    context.toast("已保存过滤器: ${saved.name}")
}
