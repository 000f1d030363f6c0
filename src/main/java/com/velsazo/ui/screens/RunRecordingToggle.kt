/*
 * Starts or stops a log recording, choosing by whether the runtime state holds a recording title.
 * The manager call runs off the main thread and its result is shown in a toast. The lists and
 * runtime state are then handed to refreshAsync.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runRecordingToggle(
    context: Context,
    runtimeState: MutableState<LogFoxRuntimeState>,
    recordingTitleState: MutableState<String>,
    logcatLogs: SnapshotStateList<LogcatEntry>,
    crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    savedFilters: SnapshotStateList<LogcatFilter>,
    recordings: SnapshotStateList<LogcatRecording>,
    settings: MutableState<LogFoxSettings>
) {
    // A non-null title means a recording is in progress, so this branch stops it.
    if (runtimeState.value.recordingTitle != null) {
        val recording = withContext(Dispatchers.Default) { LogFoxManager.stopRecording() }
        // stopRecording may return null, and then the fallback text is shown instead of a file.
        toast(context, "录制已停止: ${recording?.file ?: "未知"}")
    } else {
        val path = withContext(Dispatchers.Default) {
            // A blank title field is passed as null, so a value such as "  " becomes null.
            LogFoxManager.startRecording(context, recordingTitleState.value.ifBlank { null })
        }
        toast(context, "开始录制: $path")
    }
    // Runs after both branches and receives every list and state this function was given.
    refreshAsync(
        logcatLogs,
        crashSnapshots,
        savedFilters,
        recordings,
        settings,
        runtimeState
    )
}
