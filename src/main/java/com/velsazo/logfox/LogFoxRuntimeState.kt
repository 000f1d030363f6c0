/*
 * Holds an immutable snapshot of the capture session, which LogFoxManager replaces through copy
 * and hands to its listeners.
 */
package com.velsazo.logfox

data class LogFoxRuntimeState(
    val running: Boolean = false,
    val paused: Boolean = false,
    val terminalMode: LogcatTerminalMode = LogcatTerminalMode.AUTO,
    val actualMode: LogcatTerminalMode = LogcatTerminalMode.DEFAULT,
    val startedAt: Long = 0L,
    val totalLines: Long = 0L,
    val crashCount: Int = 0,
    val lastError: String? = null,
    val recordingTitle: String? = null
)
