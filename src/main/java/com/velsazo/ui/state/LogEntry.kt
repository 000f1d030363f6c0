/*
 * A single log record: a millisecond timestamp paired with its message text.
 */
package com.velsazo.ui.state

data class LogEntry(val time: Long, val message: String)
