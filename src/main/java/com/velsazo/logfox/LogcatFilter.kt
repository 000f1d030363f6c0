/*
 * Describes a user-defined log filter and tests a LogcatEntry against it. matches runs its checks
 * in a fixed order (crash flag, level, pid, tag, package, query) and returns false at the first
 * one that fails, so an entry passes only when every non-blank criterion holds. The default level
 * value means any level, both in isBlankRule and in matches.
 */
package com.velsazo.logfox

import java.util.Locale

data class LogcatFilter(
    val id: Long = System.currentTimeMillis(),
    val name: String = "未命名过滤器",
    val query: String = "",
    val level: String = "全部",
    val tag: String = "",
    val packageName: String = "",
    val pid: String = "",
    val regex: Boolean = false,
    val caseSensitive: Boolean = false,
    val crashOnly: Boolean = false,
    val enabled: Boolean = true
) {
    /**
     * True when no criterion would narrow the results; regex, caseSensitive and enabled are not
     * checked because they only change how the other criteria apply.
     */
    fun isBlankRule(): Boolean =
        query.isBlank() &&
            level == "全部" &&
            tag.isBlank() &&
            packageName.isBlank() &&
            pid.isBlank() &&
            !crashOnly

    fun matches(entry: LogcatEntry): Boolean {
        // A disabled filter accepts every entry instead of rejecting them.
        if (!enabled) return true
        if (crashOnly && !entry.isCrash) return false
        // The level may be given either as the single-letter code or as the full name
        if (level != "全部") {
            val sameShort = entry.level.equals(level, ignoreCase = true)
            // For example, an entry level of W matches a filter level of w or of warn.
            val sameName = levelName(entry.level).equals(level, ignoreCase = true)
            if (!sameShort && !sameName) return false
        }
        // Only the filter side is trimmed, and the pid must then match exactly.
        if (pid.isNotBlank() && entry.pid != pid.trim()) return false
        if (tag.isNotBlank()) {
            val tagText = tag.trim()
            if (!entry.tag.contains(tagText, ignoreCase = !caseSensitive)) return false
        }
        if (packageName.isNotBlank()) {
            val packageText = packageName.trim()
            // The text may match the package name, the process name or anywhere in the raw line; a
            // null field counts as a miss.
            val hitPackage = entry.packageName?.contains(packageText, ignoreCase = !caseSensitive) == true
            val hitProcess = entry.processName?.contains(packageText, ignoreCase = !caseSensitive) == true
            val hitRaw = entry.raw.contains(packageText, ignoreCase = !caseSensitive)
            if (!hitPackage && !hitProcess && !hitRaw) return false
        }
        if (query.isNotBlank()) {
            val text = query.trim()
            val hit = if (regex) {
                // An invalid pattern counts as no match
                runCatching {
                    // The pattern is compiled again on each call, and it is searched for in the
                    // raw line.
                    Regex(text, if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)).containsMatchIn(entry.raw)
                }.getOrDefault(false)
            } else {
                // A plain query is a substring search over the whole raw line, not just the
                // message.
                entry.raw.contains(text, ignoreCase = !caseSensitive)
            }
            if (!hit) return false
        }
        return true
    }

    companion object {
        /**
         * Maps a one-letter level, in either case, to its full name; any other input comes back
         * unchanged, so e gives ERROR while Error stays Error.
         */
        fun levelName(level: String): String {
            return when (level.uppercase(Locale.US)) {
                "V" -> "VERBOSE"
                "D" -> "DEBUG"
                "I" -> "INFO"
                "W" -> "WARN"
                "E" -> "ERROR"
                "F" -> "FATAL"
                else -> level
            }
        }
    }
}
