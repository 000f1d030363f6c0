package com.velsazo.logfox

/**
 * Equality and copy() cover all three fields, including isSystemApp.
 */
data class InstalledAppInfo(
    val label: String,
    val packageName: String,
    val isSystemApp: Boolean
)
