package com.velsazo

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.Dispatchers
import shizuku.standin.ShizukuServerStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the real app in Robolectric, the host here. It shows MainActivity, starts each MCP
 * service with its dashboard toggle (Robolectric records started services; pumpServices runs them),
 * saves a PNG of each screen and tab to target/screens, then stays up for -Dstart.seconds so that an MCP client can call
 * http://127.0.0.1:PORT/mcp. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class AppStart {
    /** Effects run on the main thread, as in the app. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private val outDir = File("target/screens").apply { mkdirs() }

    private fun label(i: Int, all: List<androidx.compose.ui.semantics.SemanticsNode>) =
        all[i].config.getOrNull(SemanticsProperties.Text)?.joinToString("")
            ?: all[i].children.firstNotNullOfOrNull { c -> c.config.getOrNull(SemanticsProperties.Text)?.joinToString("") } ?: "tab$i"

    private fun save(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File(outDir, name.replace(Regex("[^\\w\\u4e00-\\u9fa5-]"), "_") + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $name")
    }

    @Test
    fun start() {
        val app = rule.activity.application
        ShizukuServerStandIn(app).start()
        // -Dstart.aggregate=true: aggregate mode is saved in the settings screen first, and only R2 is started (it serves the rest).
        val aggregate = System.getProperty("start.aggregate") == "true"
        if (aggregate) {
            rule.onNode(tab and hasText("配置")).performClick()
            rule.onAllNodesWithText("MCP 端口")[0].performScrollTo().performClick()
            rule.onNode(isToggleable() and hasAnySibling(hasText("聚合开关"))).performScrollTo().performClick()
            rule.onNode(hasText("保存") and hasAnySibling(hasText("聚合开关"))).performScrollTo().performClick()
            rule.onNode(tab and hasText("总览")).performClick()
        }
        // Each service starts as a user starts it: by its toggle on the dashboard.
        (if (aggregate) listOf("R2") else listOf("R2", "unidbg", "LogFox", "Blutter", "eDBG", "eBPF DEX")).forEach { title ->
            rule.onAllNodesWithText(title)[0].performClick()
            rule.onNodeWithText("启动 $title").performClick()
            runCatching {
                rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("停止 $title").fetchSemanticsNodes().isNotEmpty() }
            }.onFailure { println("$title did not start: $it") }
            pumpServices()
        }
        val bottom = rule.onAllNodes(tab, useUnmergedTree = false).fetchSemanticsNodes()
        val bottomLabels = bottom.indices.map { label(it, bottom) }
        bottomLabels.forEachIndexed { i, name ->
            rule.onAllNodes(tab and hasText(name))[0].performClick()
            save("${i + 1}-$name")
            val inner = rule.onAllNodes(tab).fetchSemanticsNodes()
            inner.indices.map { label(it, inner) }.filter { it !in bottomLabels }.forEach { t ->
                rule.onAllNodes(tab and hasText(t))[0].performClick()
                save("${i + 1}-$name-$t")
            }
        }
        val seconds = System.getProperty("start.seconds", "0").toLong()
        println("MCP up; staying $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) { rule.waitForIdle(); pumpServices(); Thread.sleep(200) }
    }

    /** Leaves the machine as it was found: the eDBG that the start's toggle or an aggregate request started is stopped, also when the start fails. */
    @After
    fun stopEdbg() {
        ShellUtils.EDBG.stop(rule.activity.application)
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Starts (or hands a new intent to) the service that [intent] names, as Android would. */
    private fun start(intent: Intent) {
        val name = intent.component?.className ?: return
        runCatching {
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, 2)
            else services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
        }.onFailure { println("service $name: $it") }
    }

    /**
     * Robolectric only records the services that the app starts and stops (the dashboard's toggles,
     * the floating ball); this runs them, so that a toggled service really serves its port, and lists them as running.
     */
    private fun pumpServices() {
        val app = shadowOf(rule.activity.application)
        generateSequence { app.nextStartedService }.forEach { start(it) }
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        // Android's list of running services, which the dashboard and the floating ball read.
        shadowOf(rule.activity.getSystemService(ActivityManager::class.java))
            .setServices(services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(rule.activity, it) } })
    }
}
