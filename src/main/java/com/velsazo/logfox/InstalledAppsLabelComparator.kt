/*
 * Combines any caller-supplied ordering of installed apps with a case-insensitive label tiebreak,
 * so apps the primary ordering ranks equal still sort alphabetically.
 */
package com.velsazo.logfox

import java.util.Comparator
import java.util.Locale

/** Applies [primary] first, then breaks ties by lower-cased label. */
class InstalledAppsLabelComparator(private val primary: Comparator<InstalledAppInfo>) : Comparator<InstalledAppInfo> {
    override fun compare(first: InstalledAppInfo, second: InstalledAppInfo): Int {
        val byPrimary = primary.compare(first, second)
        // Lower-casing follows the device's default locale, so tie order can shift with language
        // settings.
        return if (byPrimary != 0) byPrimary else compareValues(
            first.label.lowercase(Locale.getDefault()),
            second.label.lowercase(Locale.getDefault())
        )
    }
}
