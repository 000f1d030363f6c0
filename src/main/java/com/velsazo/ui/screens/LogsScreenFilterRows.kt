/*
 * Stores a fixed set of filter-card labels, level flags and callbacks, and acts as a function that
 * draws them through logsScreenFilterRows when given a Composer and flags. Nothing here changes
 * after construction, so a new instance is needed to show different values.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.Composer

/**
 * Holds the filter card's labels, level switches and callbacks and passes them to logsScreenFilterRows
 * on each call.
 */
class LogsScreenFilterRows(
    private val appLabel: String,
    private val filterDesc: String,
    private val errorDesc: String,
    private val warningDesc: String,
    private val infoDesc: String,
    private val showErrors: Boolean,
    private val showWarnings: Boolean,
    private val showInfo: Boolean,
    private val onShowErrorsChange: (Any?) -> Unit,
    private val onShowWarningsChange: (Any?) -> Unit,
    private val onShowInfoChange: (Any?) -> Unit,
    private val onQueryChange: (Any?) -> Unit,
    private val onClear: (Any?) -> Unit,
    private val onRefresh: (Any?) -> Unit,
    private val onSelectTarget: (Any?) -> Unit,
    private val onNext: (Any?) -> Unit,
    private val changed: Int,
    private val changedFlags: Int,
) : (Composer?, Int?) -> Any? {
    /**
     * Returns whatever composeWith returns, which is null when composer is null and nothing is
     * drawn.
     */
    override fun invoke(composer: Composer?, recomposeFlags: Int?): Any? {
        // Arguments are forwarded by name, so reordering logsScreenFilterRows' parameters does not
        // break this call.
        return logsScreenFilterRows(
            appLabel = appLabel,
            filterDesc = filterDesc,
            errorDesc = errorDesc,
            warningDesc = warningDesc,
            infoDesc = infoDesc,
            showErrors = showErrors,
            showWarnings = showWarnings,
            showInfo = showInfo,
            onShowErrorsChange = onShowErrorsChange,
            onShowWarningsChange = onShowWarningsChange,
            onShowInfoChange = onShowInfoChange,
            onQueryChange = onQueryChange,
            onClear = onClear,
            onRefresh = onRefresh,
            onSelectTarget = onSelectTarget,
            onNext = onNext,
            changed = changed,
            changedFlags = changedFlags,
            composer = composer,
            recomposeFlags = recomposeFlags,
        )
    }
}
