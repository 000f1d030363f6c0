/*
 * Runs LogFox capture against the logcat executable found on the PATH. Each test clears the log
 * with logcat -c, starts LogFoxManager off the main thread through offMain, feeds lines with
 * logcat --append, and then polls LogFoxStore while idling the main looper. LogFoxStore and
 * LogFoxManager are shared across the process, and NAME_ASCENDING fixes the test order, so the
 * crash test, whose name begins with a, runs first. Each start is paired with a stop in a finally
 * block.
 */
package com.velsazo

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatRuntime
import com.velsazo.logfox.LogcatTerminalMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import java.util.zip.ZipFile
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shizuku.standin.ShizukuServerStandIn

/** LogFox capture stores the lines fed through the logcat stand-in (stubs/ first on PATH), in each terminal mode. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LogFoxCaptureTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs logcat with the given arguments, sharing this process's stdout and stderr, and blocks
     * until it exits, returning its exit code.
     */
    private fun logcat(vararg args: String) = ProcessBuilder("logcat", *args).inheritIO().start().waitFor()

    /** Runs [work] off the main thread, as the app does, while the main looper delivers Shizuku's callbacks. */
    private fun <T> offMain(work: () -> T): T {
        var result: Result<T>? = null
        // An exception thrown by work is kept in result instead of being lost on the worker
        // thread; getOrThrow rethrows it on the test thread.
        val thread = Thread { result = runCatching(work) }.apply { start() }
        // Callbacks posted to the main thread run only when the looper is idled here, so without
        // this loop the work could wait forever.
        while (thread.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // A thread's writes are visible once isAlive reports it has ended, so result is set by the
        // time the !! runs.
        return result!!.getOrThrow()
    }

    private fun captures(mode: LogcatTerminalMode) {
        LogFoxStore.init(app)
        logcat("-c")
        val state = offMain { LogFoxManager.start(app, mode) }
        try {
            // The state must report the requested mode as actualMode; lastError is the assertion
            // message, so a fallback to another mode shows its reason.
            assertEquals(state.lastError, mode, state.actualMode)
            logcat("--append", "01-02 03:04:05.678  321  654 I CaptureProbe: fed in $mode mode")
            val end = System.currentTimeMillis() + 10_000
            // Matches the fed line by tag, pid 321 and message, so lines left in the store by
            // earlier tests do not count.
            fun captured() = LogFoxStore.allLogs().any { it.tag == "CaptureProbe" && it.pid == "321" && it.message == "fed in $mode mode" }
            while (!captured() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            assertTrue(captured())
        } finally {
            offMain { LogFoxManager.stop() }
        }
    }

    /** Crash notifications are throttled to one per 10 s in the process, so this test is named to run first. */
    @Test
    fun aFatalExceptionIsRecordedNotifiedAndExported() {
        LogFoxStore.init(app)
        logcat("-c")
        offMain { LogFoxManager.start(app, LogcatTerminalMode.DEFAULT) }
        // Recording runs alongside capture, so the crash lines below should also reach the
        // recording file.
        LogFoxManager.startRecording(app, "probe")
        try {
            // This line comes from a different process, pid 200, and is fed before the crash
            // starts.
            logcat("--append", "01-02 03:04:05.600  200  200 I SystemUi: Process: com.android.systemui, PID: 200")
            logcat("--append", "01-02 03:04:05.678  777  777 E AndroidRuntime: FATAL EXCEPTION: main")
            logcat("--append", "01-02 03:04:05.679  777  777 E AndroidRuntime: Process: com.example.crash, PID: 777")
            logcat("--append", "01-02 03:04:05.680  777  777 E AndroidRuntime: java.lang.IllegalStateException: boom")
            // Another process's line while the crash collects its lines.
            logcat("--append", "01-02 03:04:05.681  200  200 W NotificationChildrenContainer: relayout")
            // The relayout line is fed last, so the loop waits until it is stored before capture
            // is stopped.
            val end = System.currentTimeMillis() + 10_000
            while (LogFoxStore.allLogs().none { it.message == "relayout" } && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
            }
        } finally {
            offMain { LogFoxManager.stop() }
        }
        val crash = LogFoxStore.listCrashes().first { crash -> crash.lines.any { "FATAL EXCEPTION" in it } }
        // The package must come from the crash's own Process: line, com.example.crash, and not
        // from the earlier systemui line or the interleaved relayout line.
        assertEquals("com.example.crash", LogFoxStore.listCrashes().first { crash -> crash.lines.any { it.endsWith("boom") } }.packageName)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "LogFox 捕获崩溃" })

        // stopRecording returns the finished recording, whose file must hold the crash text
        // captured while recording.
        val recording = LogFoxManager.stopRecording()!!
        assertTrue(File(recording.file).readText().contains("IllegalStateException: boom"))
        fun entries(zip: File) = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        // The recording's zip holds the recording file under its bare file name.
        assertTrue(File(recording.file).name in entries(LogFoxStore.zipRecording(recording.id)!!))
        val export = LogFoxStore.exportLogs("export", LogFoxStore.allLogs(), zip = true)
        // The zipped export of all logs must contain the crash message in its first entry.
        assertTrue(ZipFile(export).use { zip -> zip.getInputStream(zip.entries().nextElement()).reader().readText() }.contains("boom"))
        // A crash exported as a zip holds an entry named crash-<id>.log for that crash.
        assertTrue(entries(LogFoxStore.exportCrash(crash.id, zip = true)!!).contains("crash-${crash.id}.log"))
    }

    @Test fun capturesInDefaultMode() = captures(LogcatTerminalMode.DEFAULT)

    @Test fun capturesInRootMode() = captures(LogcatTerminalMode.ROOT)

    @Test
    fun capturesInShizukuModeThroughTheUserService() {
        // The Shizuku server must be running before SHIZUKU mode can bind its user service.
        ShizukuServerStandIn(app).start()
        captures(LogcatTerminalMode.SHIZUKU)
        // A command run through the user service ends with its own exit status.
        assertEquals(3, offMain { LogcatRuntime.execute("exit 3", LogcatTerminalMode.SHIZUKU, timeoutSeconds = 5) }.exitCode)
    }

    @Test
    fun shizukuModeFailsWhenTheUserDeniesPermission() {
        // With userAllows = false, the server refuses the permission request, so the start must
        // fail.
        ShizukuServerStandIn(app, userAllows = false).start()
        LogFoxStore.init(app)
        val state = offMain { LogFoxManager.start(app, LogcatTerminalMode.SHIZUKU) }
        // The start must report both that it is not running and why; the whole state is the
        // assertion message.
        assertTrue(state.toString(), !state.running && state.lastError != null)
    }
}
