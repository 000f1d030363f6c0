/*
 * Orders files by descending modification time; missing files report 0 and therefore sort last.
 */
package com.velsazo.logfox

import java.io.File
import java.util.Comparator

class RecordingsNewestFirstComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(second.lastModified(), first.lastModified())
}
