/*
 * Orders files newest first by comparing last-modified times with the arguments swapped.
 */
package com.velsazo.logfox

import java.io.File
import java.util.Comparator

class CrashesNewestFirstComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(second.lastModified(), first.lastModified())
}
