/*
 * Checks LogcatParser and LogcatFilter as plain functions with no Android runtime. parse turns one
 * raw line into fields, and LogcatFilter.matches tests such an entry against each rule in turn.
 */
package com.velsazo

import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that LogFox capture and its filters rest on. */
class LogFoxRulesTest {
    @Test
    fun parsesThreadtimeBriefAndUnknownLines() {
        // In threadtime format, the message keeps everything after the tag's colon, so "boom:
        // detail" stays whole.
        val e = LogcatParser.parse("01-02 03:04:05.678  123  456 E MyTag: boom: detail")
        assertEquals(listOf("123", "456", "E", "MyTag", "boom: detail"), listOf(e.pid, e.tid, e.level, e.tag, e.message))
        assertFalse(e.isCrash)
        // In brief format, level/tag(pid): message, the space inside the parentheses is dropped
        // from the pid.
        val b = LogcatParser.parse("W/Other( 77): hi")
        assertEquals(listOf("77", "W", "Other", "hi"), listOf(b.pid, b.level, b.tag, b.message))
        // A line in neither format still gets a level from words in its text; with both ERROR and
        // WARN present, the result is E.
        assertEquals("E", LogcatParser.parse("something ERROR and WARN").level)
        assertTrue(LogcatParser.parse("01-02 03:04:05.678  1  2 E AndroidRuntime: FATAL EXCEPTION: main").isCrash)
        // An F-level line counts as a crash, as does an AndroidRuntime FATAL EXCEPTION line.
        assertTrue(LogcatParser.parse("01-02 03:04:05.678  1  2 F libc: x").isCrash)
    }

    @Test
    fun filterRules() {
        val e = LogcatParser.parse("01-02 03:04:05.678  123  456 W NetTag: Connect failed", "com.demo.app")
        assertTrue(LogcatFilter(level = "WARN").matches(e))
        // The level rule accepts a full word or a single letter in either case; E does not match
        // this W entry.
        assertTrue(LogcatFilter(level = "w").matches(e))
        assertFalse(LogcatFilter(level = "E").matches(e))
        assertFalse(LogcatFilter(pid = "12").matches(e))
        // The pid is compared exactly after trimming, so 12 does not match 123 but " 123 " does.
        assertTrue(LogcatFilter(pid = " 123 ").matches(e))
        assertTrue(LogcatFilter(packageName = "demo").matches(e))
        assertFalse(LogcatFilter(tag = "nettag", caseSensitive = true).matches(e))
        assertTrue(LogcatFilter(query = "conn.*fail", regex = true).matches(e))
        // An invalid regex makes the filter match nothing rather than throw.
        assertFalse(LogcatFilter(query = "([", regex = true).matches(e))
        assertFalse(LogcatFilter(crashOnly = true).matches(e))
        // A disabled filter matches every entry, whatever its rules say.
        assertTrue(LogcatFilter(crashOnly = true, enabled = false).matches(e))
        assertTrue(LogcatFilter().isBlankRule())
    }
}
