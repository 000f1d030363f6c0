/*
 * Writes a given list of log entries to a non-ZIP export file and then reports the result. run()
 * does the write on Dispatchers.Default through ExportLogsPlainFile. Back on the caller's context,
 * it passes the file's absolute path to copyText, hands all shared Compose lists and states to
 * refreshAsync, and ends with a toast showing the path.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExportLogsPlain(
    private val context: Context,
    private val logsToExport: List<LogcatEntry>,
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val recordings: SnapshotStateList<LogcatRecording>,
    private val settings: MutableState<LogFoxSettings>,
    private val runtimeState: MutableState<LogFoxRuntimeState>
) {
    suspend fun run() {
        // If the export throws, the exception leaves run() and none of the three calls that follow
        // take place.
        val exportedFile = withContext(Dispatchers.Default) {
            ExportLogsPlainFile(logsToExport).run()
        }
        copyText(context, "logfox_export_path", exportedFile.absolutePath)
        refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
        toast(context, "已导出: ${exportedFile.absolutePath}")
    }
}
