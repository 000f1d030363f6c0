package com.velsazo

import android.os.Looper
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatTerminalMode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LogFox capture stores the lines fed through the logcat stand-in (stubs/ first on PATH). */
@RunWith(RobolectricTestRunner::class)
class LogFoxCaptureTest {
    private fun logcat(vararg args: String) = ProcessBuilder("logcat", *args).inheritIO().start().waitFor()

    @Test
    fun capturesFedLinesInDefaultMode() {
        val app = RuntimeEnvironment.getApplication()
        LogFoxStore.init(app)
        logcat("-c")
        LogFoxManager.start(app, LogcatTerminalMode.DEFAULT)
        try {
            logcat("--append", "01-02 03:04:05.678  321  654 I CaptureProbe: fed through the stand-in")
            val end = System.currentTimeMillis() + 10_000
            while (LogFoxStore.allLogs().none { it.tag == "CaptureProbe" } && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
            }
            assertTrue(LogFoxStore.allLogs().any { it.tag == "CaptureProbe" && it.pid == "321" })
        } finally {
            LogFoxManager.stop()
        }
    }
}
