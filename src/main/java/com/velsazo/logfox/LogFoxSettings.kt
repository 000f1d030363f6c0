/*
 * Immutable app preferences with default values; changing one means building a new instance, such
 * as via copy().
 */
package com.velsazo.logfox

data class LogFoxSettings(
    val terminalMode: LogcatTerminalMode = LogcatTerminalMode.AUTO,
    val notifyCrashes: Boolean = true,
    val backgroundLogging: Boolean = false,
    val startOnBoot: Boolean = false,
    val includeDeviceInfoInExports: Boolean = true,
    val maxInMemoryLogs: Int = 3000
)
