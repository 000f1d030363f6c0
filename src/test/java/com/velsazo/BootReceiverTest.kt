/*
 * Sends real broadcasts to LogFoxBootReceiver in Robolectric and checks, through the shadow
 * application, which service start it queues. It then runs that service and checks how
 * onTaskRemoved behaves for each value of the backgroundLogging setting. The finally block stops
 * capture and destroys the service, so later tests in the process do not start with a running
 * LogFoxManager.
 */
package com.velsazo

import android.content.Intent
import com.velsazo.logfox.LogFoxBootReceiver
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxStore
import com.velsazo.service.R2ServiceForeground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A boot broadcast starts background LogFox capture only when a setting asks for it; that setting keeps it when the task is removed. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootStartsCaptureOnlyWhenEnabled() {
        val app = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Before backgroundLogging is turned on, a boot broadcast queues no service start.
        LogFoxBootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        LogFoxBootReceiver().onReceive(app, Intent("other"))
        LogFoxStore.updateSettings(LogFoxStore.getSettings().copy(backgroundLogging = true))
        LogFoxBootReceiver().onReceive(app, boot)
        val started = shadowOf(app).nextStartedService
        assertEquals(R2ServiceForeground::class.java.name, started.component?.className)
        assertEquals("com.nexusbridge.app.ACTION_START_LOGFOX", started.action)
        // Robolectric only records the intent, so the service is built from it to run
        // onStartCommand and actually begin capture.
        val service = Robolectric.buildService(R2ServiceForeground::class.java, started).create().startCommand(0, 1)
        try {
            val end = System.currentTimeMillis() + 10_000
            // Capture starts asynchronously, so the test polls for up to 10 s in 50 ms steps.
            while (!LogFoxManager.currentState().running && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(LogFoxManager.currentState().running)
            // While backgroundLogging is on, removing the task leaves the service running.
            service.get().onTaskRemoved(null)
            assertFalse(shadowOf(service.get()).isStoppedBySelf)
            LogFoxStore.updateSettings(LogFoxStore.getSettings().copy(backgroundLogging = false))
            // Once the setting is off, the same call makes the service stop itself.
            service.get().onTaskRemoved(null)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            LogFoxManager.stop()
            service.destroy()
        }
    }
}
