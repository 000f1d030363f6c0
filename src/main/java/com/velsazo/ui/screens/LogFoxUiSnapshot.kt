/*
 * Bundles the logs, crashes, filters, recordings, settings and runtime state into one value, so a
 * screen can receive them together. As a data class, its equality compares all six fields.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording

internal data class LogFoxUiSnapshot(
    val logs: List<LogcatEntry>,
    val crashes: List<LogcatCrashRecord>,
    val filters: List<LogcatFilter>,
    val recordings: List<LogcatRecording>,
    val settings: LogFoxSettings,
    val runtimeState: LogFoxRuntimeState,
)
