package com.velsazo.ui.screens

import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatEntry

import java.io.File

/**
 * Same name and entries as ExportLogsPlainFile, but as a ZIP archive.
 */
class ExportLogsZipFile(private val logsToExport: List<LogcatEntry>) {
    // Third argument true: export as a ZIP archive
    suspend fun run(): File = LogFoxStore.exportLogs(
        "logcat-export",
        logsToExport,
        true
    )
}
