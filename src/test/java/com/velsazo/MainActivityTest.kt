package com.velsazo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import com.velsazo.mcp.R2AIConfig
import com.velsazo.service.LogFoxMCPService
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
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
}
