package com.velsazo.logfox

data class LogcatEntry(
    val raw: String,
    val time: String = "",
    val pid: String = "",
    val tid: String = "",
    val level: String = "I",
    val tag: String = "",
    val message: String = raw,
    val packageName: String? = null,
    val processName: String? = null,
    val crashHint: Boolean = false,
    val resolvedPackageName: String? = null,
) {
    /**
     * Only mirrors crashHint, so whatever builds the entry decides whether it counts as a crash.
     */
    val isCrash: Boolean get() = crashHint
}
