package com.velsazo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.lifecycle.Lifecycle
import com.velsazo.logfox.LogcatRuntime
import com.velsazo.logfox.ShizukuTerminal
import com.velsazo.service.UnidbgMcpService
import com.velsazo.ui.theme.NexusTheme
import shizuku.standin.ShizukuServerStandIn
import com.velsazo.mcp.R2AIConfig
import com.velsazo.service.LogFoxMCPService
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app starts on the dashboard and its bottom bar reaches the LogFox and settings screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainActivityTest {
    /** Effects run on the main thread, as in the app (the test default resumes them on any thread). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun dashboardAndScreensRender() {
        rule.onNodeWithText("核心服务").assertIsDisplayed()
        rule.onAllNodesWithText("LogFox").onLast().performClick()
        rule.onAllNodesWithText("过滤")[0].assertExists()
        rule.onNodeWithText("配置").performClick()
        rule.waitForIdle()
    }

    /** Waits for [condition], running the main looper, where the effects resume after their IO work. */
    private fun untilIdle(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The dashboard starts a core service by its intent and eDBG through su, and stops eDBG again. */
    @Test
    fun dashboardTogglesServices() {
        rule.onAllNodesWithText("LogFox").onFirst().performClick()
        rule.onNodeWithText("启动 LogFox").performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.map { it.component?.className }
        assertTrue(started.toString(), LogFoxMCPService::class.java.name in started)
        rule.onNodeWithText("停止 LogFox").assertExists()

        R2AIConfig.edbgMcpPort = ServerSocket(0).use { it.localPort }
        rule.onNodeWithText("eDBG").performClick()
        rule.onNodeWithText("启动 eDBG").performClick()
        untilIdle { ShellUtils.EDBG.isRunning() && rule.onAllNodesWithText("停止 eDBG").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("停止 eDBG").performClick()
        untilIdle { !ShellUtils.EDBG.isRunning() && rule.onAllNodesWithText("启动 eDBG").fetchSemanticsNodes().isNotEmpty() }
    }

    /** On a LogFox screen opened first in a fresh process, the Shizuku chip's request binds through the Shizuku server. */
    @Test
    fun shizukuBindsFromAFreshLogFoxScreen() {
        ShizukuTerminal.exit()
        ShizukuTerminal::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        ShizukuServerStandIn(RuntimeEnvironment.getApplication()).start()
        rule.onAllNodesWithText("LogFox").onLast().performClick()
        rule.waitForIdle()
        // What the chip runs off the main thread; the main looper meanwhile delivers Shizuku's callbacks.
        var result: LogcatRuntime.PermissionRequestResult? = null
        val request = Thread { result = LogcatRuntime.requestShizukuPermissionAndWaitDetailed() }.apply { start() }
        while (request.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(result!!.message, result!!.granted)
    }

    /** The dashboard re-reads which services run when the activity resumes and when a service event arrives. */
    @Test
    fun dashboardFollowsServicesStartedElsewhere() {
        val app = RuntimeEnvironment.getApplication()
        fun running(vararg services: Class<*>) = shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(services.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })
        rule.onAllNodesWithText("unidbg")[0].performClick()
        running(UnidbgMcpService::class.java)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("停止 unidbg").assertExists()
        running()
        app.sendBroadcast(Intent(MainActivity.ACTION_LOG_EVENT).putExtra("log_message", "unidbg stopped elsewhere").setPackage(app.packageName))
        untilIdle { rule.onAllNodesWithText("启动 unidbg").fetchSemanticsNodes().isNotEmpty() }
    }

    /** An unchecked switch shows its thumb on its track in both colour schemes. */
    @Test
    fun uncheckedSwitchThumbShows() {
        val colors = mutableListOf<SwitchColors>()
        rule.runOnUiThread { rule.activity.setContent { listOf(false, true).forEach { dark -> NexusTheme(dark) { colors += SwitchDefaults.colors() } } } }
        rule.waitForIdle()
        assertTrue(colors.isNotEmpty())
        colors.forEach { assertNotEquals(it.uncheckedTrackColor, it.uncheckedThumbColor) }
    }
}
