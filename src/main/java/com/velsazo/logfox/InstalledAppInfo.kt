package com.velsazo.logfox

/**
 * Equality and copy() cover all three fields, including system.
 */
data class InstalledAppInfo(
    val label: String,
    val packageName: String,
    val system: Boolean
)
