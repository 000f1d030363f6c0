/*
 * Result value pairing a nullable crash record with a crash-started flag.
 */
package com.velsazo.logfox

data class LogFoxStoreUpdate(
    val crash: LogcatCrashRecord?,
    val crashStarted: Boolean
)
