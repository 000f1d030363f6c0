package com.velsazo.ui.screens

import androidx.compose.runtime.Composer
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings

/**
 * Holds one fixed set of screen values and callbacks and passes them all to logsScreenContent12 on
 * each call. Plain values such as count, selected and query are fixed when the instance is built,
 * so showing new values needs a new instance.
 */
class LogsScreenLambda12(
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
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val changedFlags: Int,
    private val changedMore: Int,
) : (Composer?, Int?) -> Any? {
    /**
     * The composer and recomposeFlags come from the caller on every call. The captured changed,
     * changedFlags and changedMore go along unchanged.
     */
    override fun invoke(composer: Composer?, recomposeFlags: Int?): Any? {
        return logsScreenContent12(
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
            onAction1 = onAction1,
            onAction2 = onAction2,
            onAction3 = onAction3,
            onAction4 = onAction4,
            onAction5 = onAction5,
            onAction6 = onAction6,
            onAction7 = onAction7,
            onAction8 = onAction8,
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
