/*
 * Holds Compose-observable UI state: a running flag per service, the latest event text, and a
 * newest-first log list that pushLog feeds and keeps capped.
 */
package com.velsazo.ui.state

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

class AppState {
    val serviceRunning = mutableStateOf(false)
    val logFoxMcpRunning = mutableStateOf(false)
    val ebpfDexMcpRunning = mutableStateOf(false)
    val blutterMcpRunning = mutableStateOf(false)
    val unidbgMcpRunning = mutableStateOf(false)
    val lastEvent = mutableStateOf("待机中")
    val logs = mutableStateListOf<LogEntry>()

    fun pushLog(message: String) {
        lastEvent.value = message
        logs.add(0, LogEntry(System.currentTimeMillis(), message))
        // Entries are inserted at index 0, so removing the last element drops the oldest; one
        // removal is enough because each push adds exactly one entry.
        if (logs.size > 300) {
            logs.removeAt(logs.size - 1)
        }
    }

    fun clearLogs() {
        logs.clear()
    }
}
