/*
 * Follows the same flow as the plain export but produces a ZIP archive. run() builds the file on
 * Dispatchers.Default through ExportLogsZipFile. Back on the caller's context, it passes the
 * absolute path to copyText under the key "logfox_export_path", gives the shared Compose lists and
 * states to refreshAsync, and shows a toast with the path.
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

class ExportLogsZip(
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
        // withContext suspends until the archive File is returned, and a thrown export error
        // propagates out of run(), skipping the path, refresh and toast steps.
        val exportedFile = withContext(Dispatchers.Default) {
            ExportLogsZipFile(logsToExport).run()
        }
        copyText(context, "logfox_export_path", exportedFile.absolutePath)
        refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
        toast(context, "已导出 ZIP: ${exportedFile.absolutePath}")
    }
}
