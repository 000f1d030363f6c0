/*
 * Shows the saved-filters card in a lazy list and routes its callbacks. Saving, toggling and
 * deleting each launch a coroutine on the given scope and pass every shared state holder to a
 * helper, so the screen can be reloaded after the store changes. Applying a filter runs
 * synchronously: it copies each field of the chosen filter into the editor states and switches to
 * the logs tab.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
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

/**
 * Here transientFilter is only read: it goes to the card for display and to the save helper. The
 * editable values live in the separate MutableState fields.
 */
internal class FiltersItem(
    private val transientFilter: LogcatFilter,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val filterName: MutableState<String>,
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val recordings: SnapshotStateList<LogcatRecording>,
    private val settings: MutableState<LogFoxSettings>,
    private val runtimeState: MutableState<LogFoxRuntimeState>,
    private val query: MutableState<String>,
    private val tagFilter: MutableState<String>,
    private val packageFilter: MutableState<String>,
    private val pidFilter: MutableState<String>,
    private val levelFilter: MutableState<String>,
    private val regex: MutableState<Boolean>,
    private val caseSensitive: MutableState<Boolean>,
    private val crashOnly: MutableState<Boolean>,
    private val tab: MutableState<LogFoxTab>
) {
    @Composable
    fun LazyItemScope.Content() {
        FiltersCard(
            filterName = filterName.value,
            transientFilter = transientFilter,
            savedFilters = savedFilters,
            onFilterNameChange = { filterName.value = it },
            onSaveFilter = { scope.launch { saveTransientFilter(context, transientFilter, filterName, savedFilters, logcatLogs, crashSnapshots, recordings, settings, runtimeState) } },
            onToggleFilter = { id, enabled -> scope.launch { setFilterEnabledAndRefresh(id, enabled, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState) } },
            onApplyFilter = { filter ->
                filterName.value = filter.name
                query.value = filter.query
                tagFilter.value = filter.tag
                packageFilter.value = filter.packageName
                pidFilter.value = filter.pid
                levelFilter.value = filter.level
                regex.value = filter.regex
                caseSensitive.value = filter.caseSensitive
                crashOnly.value = filter.crashOnly
                tab.value = LogFoxTab.LOGS
            },
            onDeleteFilter = { id -> scope.launch { deleteFilterAndRefresh(id, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState) } }
        )
    }
}
