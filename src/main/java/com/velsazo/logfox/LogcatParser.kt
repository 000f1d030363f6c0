/*
 * Turns one logcat line into a LogcatEntry by trying the threadtime layout, then the brief layout,
 * then a fallback that keeps the whole line as the message. A crash hint is computed once, before
 * any format is tried, and a level of F also counts as a crash in the two structured layouts.
 */
package com.velsazo.logfox

import java.util.Locale

object LogcatParser {
    /**
     * Captures time, pid, tid, level, tag and message; the tag runs up to the first colon, e.g.
     * "01-02 03:04:05.678  123  456 E MyTag: boom".
     */
    private val threadTimeRegex = Regex(
        "^(\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d+)\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEF])\\s+([^:]+):\\s?(.*)$"
    )
    /**
     * Captures the brief layout such as "E/MyTag( 123): boom", giving level, tag, pid and message.
     */
    private val briefRegex = Regex("^([VDIWEF])/(.+?)\\(\\s*(\\d+)\\):\\s?(.*)$")

    /**
     * Markers match anywhere in the line, ignoring case, so an ordinary message containing
     * "Process:" also sets the crash hint.
     */
    private val crashMarkers = listOf(
        "FATAL EXCEPTION",
        "AndroidRuntime",
        "Fatal signal",
        "ANR in",
        "native crash",
        "SIGSEGV",
        "SIGABRT",
        "SIGBUS",
        "UnsatisfiedLinkError",
        "Process:",
    )

    /**
     * processName defaults to packageName when the caller leaves it out.
     */
    fun parse(line: String, packageName: String? = null, processName: String? = packageName): LogcatEntry {
        val crashHint = crashMarkers.any { line.contains(it, ignoreCase = true) }
        threadTimeRegex.find(line)?.destructured?.let { (time, pid, tid, level, tag, message) ->
            return LogcatEntry(
                raw = line,
                time = time,
                pid = pid,
                tid = tid,
                level = level,
                tag = tag.trim(),
                message = message,
                packageName = packageName,
                processName = processName,
                crashHint = crashHint || level == "F",
            )
        }
        briefRegex.find(line)?.destructured?.let { (level, tag, pid, message) ->
            return LogcatEntry(
                raw = line,
                pid = pid,
                level = level,
                tag = tag.trim(),
                message = message,
                packageName = packageName,
                processName = processName,
                crashHint = crashHint || level == "F",
            )
        }
        // Unrecognised format: keep the whole line as message and guess the level from its text
        return LogcatEntry(
            raw = line,
            level = if (crashHint) "F" else guessLevel(line),
            message = line,
            packageName = packageName,
            processName = processName,
            crashHint = crashHint,
        )
    }

    /**
     * Branches are checked top to bottom and the first match wins, so "WARN: error" gives E; a
     * line matching nothing gives I.
     */
    private fun guessLevel(line: String): String {
        val upper = line.uppercase(Locale.US)
        return when {
            upper.contains(" F ") || upper.contains("FATAL") -> "F"
            upper.contains(" E ") || upper.contains("ERROR") || upper.contains("EXCEPTION") -> "E"
            upper.contains(" W ") || upper.contains("WARN") -> "W"
            upper.contains(" D ") || upper.contains("DEBUG") -> "D"
            upper.contains(" V ") || upper.contains("VERBOSE") -> "V"
            else -> "I"
        }
    }
}
