package com.velsazo.logfox

import java.util.Comparator

/** Orders user apps before system apps. */
class InstalledAppsSystemComparator : Comparator<InstalledAppInfo> {
    /**
     * Boolean order puts false before true, so non-system apps sort first.
     */
    override fun compare(first: InstalledAppInfo, second: InstalledAppInfo): Int =
        compareValues(first.isSystemApp, second.isSystemApp)
}
