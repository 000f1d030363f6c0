package com.velsazo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.velsazo.service.BlutterMCPService
import com.velsazo.service.EBPFDexMCPService
import com.velsazo.service.LogFoxMCPService
import com.velsazo.service.R2ServiceForeground
import com.velsazo.service.UnidbgMcpService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the real app in Robolectric, the host here. It starts the MCP services through their
 * own classes on their configured ports, shows MainActivity, saves a PNG of each screen and tab to
 * target/screens, then stays up for -Dstart.seconds so that an MCP client can call
 * http://127.0.0.1:PORT/mcp. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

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
        listOf(R2ServiceForeground::class.java, UnidbgMcpService::class.java, LogFoxMCPService::class.java,
            BlutterMCPService::class.java, EBPFDexMCPService::class.java).forEach {
            runCatching { Robolectric.buildService(it, Intent(app, it)).create().startCommand(0, 1) }
                .onFailure { e -> println("service ${it.simpleName}: $e") }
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
        while (System.currentTimeMillis() < end) { rule.waitForIdle(); Thread.sleep(200) }
    }
}
