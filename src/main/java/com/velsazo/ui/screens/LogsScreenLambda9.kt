package com.velsazo.ui.screens

import androidx.compose.runtime.Composer

/**
 * The fields are matched to logsScreenRows by position only. Swapping two constructor arguments of
 * the same type rewires a label or callback without any type error.
 */
class LogsScreenLambda9(
    private val first: String,
    private val second: String,
    private val third: String,
    private val fourth: String,
    private val fifth: String,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val flagC: Boolean,
    private val onAction1: (Any?) -> Unit,
    private val onAction2: (Any?) -> Unit,
    private val onAction3: (Any?) -> Unit,
    private val onAction4: (Any?) -> Unit,
    private val onAction5: (Any?) -> Unit,
    private val onAction6: (Any?) -> Unit,
    private val onAction7: (Any?) -> Unit,
    private val onAction8: (Any?) -> Unit,
    private val changed: Int,
    private val changedFlags: Int,
) : (Composer?, Int?) -> Any? {
    override fun invoke(composer: Composer?, recomposeFlags: Int?): Any? {
        // For example, onAction4 becomes onQueryChange and onAction5 becomes onClear. Keep this
        // mapping in step with the order callers use.
        return logsScreenRows(
            appLabel = first,
            filterDesc = second,
            errorDesc = third,
            warningDesc = fourth,
            infoDesc = fifth,
            showErrors = flagA,
            showWarnings = flagB,
            showInfo = flagC,
            onShowErrorsChange = onAction1,
            onShowWarningsChange = onAction2,
            onShowInfoChange = onAction3,
            onQueryChange = onAction4,
            onClear = onAction5,
            onRefresh = onAction6,
            onSelectTarget = onAction7,
            onNext = onAction8,
            changed = changed,
            changedFlags = changedFlags,
            composer = composer,
            recomposeFlags = recomposeFlags,
        )
    }
}
