/*
 * Immutable record of one captured crash, holding its log lines; firstPid and firstTag default to
 * empty.
 */
package com.velsazo.logfox

data class LogcatCrashRecord(
    val id: Long,
    val timeMillis: Long,
    val title: String,
    val packageName: String?,
    val type: String,
    val lines: List<String>,
    val firstPid: String = "",
    val firstTag: String = ""
)
