package com.velsazo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.velsazo.mcp.R2AIConfig
import java.io.File
import java.util.concurrent.TimeUnit

/** Root commands through su, and the root tools eDBG and eBPFDexDumper that run under it. */
object ShellUtils {
    data class Result(val exitCode: Int, val output: String)

    fun su(command: String, timeoutSeconds: Long = 15): Result = runCatching {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) process.destroy()
        Result(process.exitValue(), output.trim())
    }.getOrElse { Result(-1, it.message ?: it.toString()) }

    fun hasRootAccess(): Boolean = su("id").let { it.exitCode == 0 && it.output.contains("uid=0") }

    /** The eDBG debugger, started in the background with its MCP on R2AIConfig.edbgMcpPort. */
    object EDBG {
        @Volatile private var pid: String? = null
        @Volatile private var error = ""

        fun isRunning(): Boolean = pid?.let { su("kill -0 $it").exitCode == 0 } ?: false

        fun start(context: Context): Boolean {
            if (isRunning()) return true
            val log = File(context.filesDir, "edbg.log").absolutePath
            val result = su("command -v edbg >/dev/null || exit 127; edbg --mcp-port ${R2AIConfig.edbgMcpPort} > '$log' 2>&1 & echo \$!")
            pid = result.output.lines().lastOrNull()?.trim()?.takeIf { result.exitCode == 0 && it.all(Char::isDigit) && it.isNotEmpty() }
            Thread.sleep(300)
            error = if (isRunning()) "" else runCatching { File(log).readText().trim() }.getOrDefault("").ifBlank { result.output.ifBlank { "edbg 不可用" } }
            if (error.isNotEmpty()) pid = null
            return pid != null
        }

        fun stop(context: Context): Boolean {
            val current = pid ?: return true
            su("kill $current")
            pid = null
            return true
        }

        fun lastError(): String = error
    }

    /** eBPFDexDumper: installed into the app's files and reported in a notification. */
    object EBPFDEX {
        private const val CHANNEL_ID = "EBPFDEX_RUNTIME"
        private const val NOTIFICATION_ID = 5152

        fun binary(context: Context) = File(context.filesDir, "ebpfdex/ebpfdex")

        fun installRuntime(context: Context): Boolean {
            if (!hasRootAccess()) return false
            val target = binary(context).apply { parentFile?.mkdirs() }
            return su("src=\$(command -v ebpfdex) && cp \"\$src\" '${target.absolutePath}' && chmod 755 '${target.absolutePath}'").exitCode == 0
        }

        fun refreshNotification(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "eBPF DEX", NotificationManager.IMPORTANCE_LOW))
            val installed = binary(context).canExecute()
            manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("eBPF DEX").setContentText(if (installed) "运行时已安装" else "运行时未安装").setOngoing(true).build())
        }

        fun cancelNotification(context: Context) { context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID) }
    }
}
