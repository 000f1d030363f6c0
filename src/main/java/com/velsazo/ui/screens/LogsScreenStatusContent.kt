/*
 * Turns a fixed bundle of logs-screen status values and callbacks into a function that takes a
 * nullable Composer and a nullable Int. It can therefore be passed wherever such a function is
 * expected. Each invoke forwards every stored field, plus the composer and flags it receives, to
 * logsScreenStatusContent and returns that call's result. The changed, changedFlags and
 * changedMore values go through untouched and are never read in this class. Because only the two
 * invoke arguments vary, repeated calls differ only in composer and flags.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.Composer
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings

/**
 * Holds one fixed set of screen values and callbacks and passes them all to logsScreenStatusContent on
 * each call. Plain values such as count, selected and query are fixed when the instance is built,
 * so showing new values needs a new instance.
 */
class LogsScreenStatusContent(
    private val runtimeState: LogFoxRuntimeState,
    private val settings: LogFoxSettings,
    private val count: Int,
    private val selected: Int,
    private val total: Int,
    private val query: String,
    private val showErrors: Boolean?,
    private val showWarnings: Boolean?,
    private val showInfo: Boolean?,
    private val tag: String,
    private val onQueryChange: (Any?) -> Unit,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onPause: () -> Unit,
    private val onClear: () -> Unit,
    private val onCopy: () -> Unit,
    private val onExport: () -> Unit,
    private val onExportZip: () -> Unit,
    private val onRecord: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val changedFlags: Int,
    private val changedMore: Int,
) : (Composer?, Int?) -> Any? {
    /**
     * Either argument may be null. Both are passed on as given, so any null handling is left to
     * logsScreenStatusContent.
     */
    override fun invoke(composer: Composer?, recomposeFlags: Int?): Any? {
        // Naming every argument keeps the many same-typed callbacks from being swapped if the
        // callee's parameter order changes.
        return logsScreenStatusContent(
            runtimeState = runtimeState,
            settings = settings,
            count = count,
            selected = selected,
            total = total,
            query = query,
            showErrors = showErrors,
            showWarnings = showWarnings,
            showInfo = showInfo,
            tag = tag,
            onQueryChange = onQueryChange,
            onStart = onStart,
            onStop = onStop,
            onPause = onPause,
            onClear = onClear,
            onCopy = onCopy,
            onExport = onExport,
            onExportZip = onExportZip,
            onRecord = onRecord,
            onSelect = onSelect,
            onDismiss = onDismiss,
            changed = changed,
            changedFlags = changedFlags,
            changedMore = changedMore,
            composer = composer,
            recomposeFlags = recomposeFlags,
        )
    }
}
