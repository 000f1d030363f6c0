/*
 * Logcat terminal modes, each with a lookup key and a display title.
 */
package com.velsazo.logfox

enum class LogcatTerminalMode(val key: String, val title: String) {
    AUTO("auto", "自动"),
    DEFAULT("default", "ADB/默认"),
    ROOT("root", "Root"),
    SHIZUKU("shizuku", "Shizuku");

    companion object {
        /**
         * Null or unmatched keys fall back to AUTO.
         */
        fun fromKey(key: String?): LogcatTerminalMode =
            entries.firstOrNull { it.key == key } ?: AUTO
    }
}
