package com.velsazo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on the dashboard and its bottom bar reaches the LogFox and settings screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun dashboardAndScreensRender() {
        rule.onNodeWithText("核心服务").assertIsDisplayed()
        rule.onAllNodesWithText("LogFox").onLast().performClick()
        rule.onAllNodesWithText("过滤")[0].assertExists()
        rule.onNodeWithText("配置").performClick()
        rule.waitForIdle()
    }
}
