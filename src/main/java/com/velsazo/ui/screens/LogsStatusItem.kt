/*
 * Builds the status and control card shown as a lazy-list item on the logs screen. It reads the
 * current runtime, settings, availability and recording-title values from shared state and passes
 * them to the card. Each card callback becomes a call on a screen helper. Most callbacks launch in
 * scope and hand over the same log, crash, filter, recording, settings and runtime holders, so the
 * helper can reload them after it acts.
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
import com.velsazo.logfox.LogcatRuntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * filtered and visibleCrashCount are plain values fixed when the item is built. The MutableState
 * and SnapshotStateList holders are shared, read during composition and written by the helpers.
 * Copy and export therefore use the filtered list this instance was given, until a new instance is
 * created.
 */
internal class LogsStatusItem(
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val filtered: List<LogcatEntry>,
    private val visibleCrashCount: Int,
    private val scope: CoroutineScope,
    private val context: Context,
    private val runtimeState: MutableState<LogFoxRuntimeState>,
    private val settings: MutableState<LogFoxSettings>,
    private val recordingTitle: MutableState<String>,
    private val rootAvailable: MutableState<Boolean>,
    private val shizukuAvailable: MutableState<Boolean>,
    private val shizukuServiceReady: MutableState<Boolean>,
    private val shizukuDetail: MutableState<String>,
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val recordings: SnapshotStateList<LogcatRecording>,
) {
    /**
     * Reading the .value of each state here subscribes this composition to it, so any change
     * recomposes the card with fresh values. onStop runs stopLogFox and then refreshAsync in a
     * single coroutine, so the refresh starts only after stopLogFox returns.
     * onRecordingTitleChange writes recordingTitle directly, so the typed title is kept for the
     * next recording toggle.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // All actions except copy, opening Shizuku and editing the title run as coroutines in
        // scope, so cancelling scope also cancels work still pending. onCopy reads filtered at
        // once, so unlike the two exports it takes no snapshot. logCount is the size of the
        // whole log list and filteredCount the size of filtered.
        StatusAndControlCard(
            runtime = runtimeState.value,
            settings = settings.value,
            logCount = logcatLogs.size,
            filteredCount = filtered.size,
            visibleCrashCount = visibleCrashCount,
            recordingTitle = recordingTitle.value,
            rootAvailable = rootAvailable.value,
            shizukuAvailable = shizukuAvailable.value,
            shizukuServiceReady = shizukuServiceReady.value,
            shizukuDetail = shizukuDetail.value,
            onTerminalModeChange = { terminalMode ->
                scope.launch { applyTerminalMode(terminalMode, context, shizukuAvailable, shizukuServiceReady, shizukuDetail, settings) }
            },
            onRequestShizukuPermission = {
                scope.launch { requestShizukuPermission(context, shizukuAvailable, shizukuServiceReady, shizukuDetail) }
            },
            onOpenShizukuApp = {
                if (!LogcatRuntime.openShizukuManager(context)) toast(context, "未找到 Shizuku 应用")
            },
            onStart = { scope.launch { logsScreenStartupSequence(context, runtimeState, settings, rootAvailable, shizukuAvailable, shizukuServiceReady, shizukuDetail, logcatLogs, crashSnapshots, savedFilters, recordings) } },
            onStop = { scope.launch { stopLogFox(); refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState) } },
            onPauseToggle = { scope.launch { logsScreenPauseToggle(runtimeState, logcatLogs, crashSnapshots, savedFilters, recordings, settings) } },
            onClear = { scope.launch { logsScreenClearLogs(context, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState) } },
            onCopy = { copyLogs(context, filtered) },
            // The filtered entries are copied before launching so later list changes do not affect the export.
            onExport = {
                val snapshot = filtered.toList()
                scope.launch { ExportLogsPlain(context, snapshot, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState).run() }
            },
            onExportZip = {
                val snapshot = filtered.toList()
                scope.launch { ExportLogsZip(context, snapshot, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState).run() }
            },
            onRecordingTitleChange = { value -> recordingTitle.value = value },
            onRecordingToggle = { scope.launch { runRecordingToggle(context, runtimeState, recordingTitle, logcatLogs, crashSnapshots, savedFilters, recordings, settings) } },
        )
    }
}
