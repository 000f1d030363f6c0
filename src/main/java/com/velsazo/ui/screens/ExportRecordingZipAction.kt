/*
 * Exports one recording as a ZIP file when it is invoked as a no-argument callback. A coroutine
 * launched in the supplied scope builds the archive with zipRecordingFile on the default
 * dispatcher. It then passes the file's absolute path to copyText under the label
 * logfox_recording_zip, reloads the shared Compose lists, settings and runtime state through
 * refreshAsync, and shows the path in a toast.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportRecordingZipAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val recording: LogcatRecording,
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val recordings: SnapshotStateList<LogcatRecording>,
    private val settings: MutableState<LogFoxSettings>,
    private val runtimeState: MutableState<LogFoxRuntimeState>
) : () -> Unit {
    /**
     * Returns as soon as the coroutine is launched, so the ZIP exists only later, and none of the
     * work runs if the scope is already cancelled.
     */
    override fun invoke() {
        launchExport()
    }

    // Builds the ZIP off the main thread, copies its path, refreshes the lists and reports the result.
    private fun launchExport() {
        scope.launch {
            // If zipRecordingFile returns null, the coroutine ends here, so nothing is copied,
            // refreshed or toasted.
            val zip = withContext(Dispatchers.Default) { zipRecordingFile(recording) } ?: return@launch
            copyText(context, "logfox_recording_zip", zip.absolutePath)
            refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
            toast(context, "已生成 ZIP: ${zip.absolutePath}")
        }
    }

}
