package com.velsazo.ui.screens

import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatEntry

import java.io.File

/**
 * Writes the given entries under the "logcat-export" name on the caller's dispatcher.
 */
class ExportLogsPlainFile(private val logsToExport: List<LogcatEntry>) {
    // Third argument false: export as a plain file rather than a ZIP archive
    suspend fun run(): File = LogFoxStore.exportLogs(
        "logcat-export",
        logsToExport,
        false
    )
}
