/*
 * Acts as a function from a LazyListScope to the log rows added to it, forwarding its stored
 * screen state to logsScreenLogRows. The class only passes values on and holds no logic of its
 * own. Building it snapshots the plain values, while the state lists are shared.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogcatFilter
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the screen's state holders and passes them to logsScreenLogRows with the LazyListScope it
 * receives. The MutableState and SnapshotStateList fields are shared references, so writes made
 * through them reach the state the screen reads.
 */
class LogsScreenLogRows(
    private val items: List<*>,
    private val logLines: SnapshotStateList<*>,
    private val filteredLines: SnapshotStateList<*>,
    private val crashes: SnapshotStateList<*>,
    private val count: Int,
    private val scope: CoroutineScope,
    private val context: Context,
    private val selectedTab: MutableState<*>,
    private val query: MutableState<*>,
    private val showErrors: MutableState<*>,
    private val sortOrder: MutableState<*>,
    private val expandedId: MutableState<*>,
    private val pageSize: MutableState<*>,
    private val refreshing: MutableState<*>,
    private val selection: SnapshotStateList<*>,
    private val filterOpen: MutableState<*>,
    private val tagFilter: MutableState<*>,
    private val levelFilter: MutableState<*>,
    private val pidFilter: MutableState<*>,
    private val sinceTime: MutableState<*>,
    private val autoScroll: MutableState<*>,
    private val paused: MutableState<*>,
    private val searchVisible: MutableState<*>,
    private val exportPending: MutableState<*>,
    private val filter: LogcatFilter,
    private val crashFilter: MutableState<*>,
    private val pinned: SnapshotStateList<*>,
    private val showRaw: MutableState<*>,
) : (LazyListScope?) -> Any? {
    /**
     * count and the other plain fields keep their construction-time values. lazyListScope may be
     * null and is passed on without a check.
     */
    override fun invoke(lazyListScope: LazyListScope?): Any? {
        // Of everything forwarded, logsScreenLogRows reads only filteredLines, filter, count and
        // the scope. filteredLines is a shared list, so its current contents are read on each
        // call, while filter and count stay fixed. A null scope makes the call add nothing and
        // return null.
        return logsScreenLogRows(
            items = items,
            logLines = logLines,
            filteredLines = filteredLines,
            crashes = crashes,
            count = count,
            scope = scope,
            context = context,
            selectedTab = selectedTab,
            query = query,
            showErrors = showErrors,
            sortOrder = sortOrder,
            expandedId = expandedId,
            pageSize = pageSize,
            refreshing = refreshing,
            selection = selection,
            filterOpen = filterOpen,
            tagFilter = tagFilter,
            levelFilter = levelFilter,
            pidFilter = pidFilter,
            sinceTime = sinceTime,
            autoScroll = autoScroll,
            paused = paused,
            searchVisible = searchVisible,
            exportPending = exportPending,
            filter = filter,
            crashFilter = crashFilter,
            pinned = pinned,
            showRaw = showRaw,
            lazyListScope = lazyListScope,
        )
    }
}
