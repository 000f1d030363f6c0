/*
 * Runs logcat and other shell commands in one of three modes: root through su, Shizuku, or a plain
 * sh. chooseMode first turns the requested mode into a usable one; AUTO probes root, then Shizuku,
 * then falls back to sh. createProcess builds the Process for that mode. start streams lines to
 * callbacks until the returned StartedProcess is destroyed, while execute, clear and dump collect
 * output into a CommandResult under a timeout. Shizuku status and permission handling are passed
 * on to ShizukuTerminal, and init hands it the Context.
 */
package com.velsazo.logfox

import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

object LogcatRuntime {
    /**
     * exitCode is 127 when no process could be created, 124 on timeout and 1 when an exception is
     * caught. mode is the resolved mode, which is never AUTO.
     */
    data class CommandResult(
        val exitCode: Int,
        val output: String,
        val error: String,
        val mode: LogcatTerminalMode
    )

    data class ShizukuStatus(
        val apiPresent: Boolean,
        val binderAlive: Boolean,
        val preV11: Boolean,
        val permissionGranted: Boolean,
        val canRequestPermission: Boolean,
        val shouldShowRationale: Boolean,
        val detail: String
    ) {
        /**
         * usable also needs the permission, while serviceReady only needs a live binder that is
         * not pre-v11.
         */
        val usable: Boolean get() = binderAlive && !preV11 && permissionGranted
        val serviceReady: Boolean get() = binderAlive && !preV11
    }

    data class PermissionRequestResult(
        val granted: Boolean,
        val message: String
    )

    data class StartedProcess(
        val process: Process,
        val actualMode: LogcatTerminalMode,
        val command: String
    ) {
        /**
         * Each call has its own runCatching, so a failing destroy does not skip destroyForcibly.
         */
        fun destroy() {
            runCatching { process.destroy() }
            runCatching { process.destroyForcibly() }
        }
    }

    fun init(context: Context) {
        ShizukuTerminal.init(context)
    }

    fun ensureShizukuListeners() {
        ShizukuTerminal.status()
    }

    /**
     * clearFirst prepends a silenced logcat -c, so the buffer is emptied before streaming starts.
     * An unavailable mode or a null process throws instead of returning.
     */
    fun start(
        mode: LogcatTerminalMode,
        clearFirst: Boolean = false,
        onLine: (String) -> Unit,
        onError: (String) -> Unit
    ): StartedProcess {
        val command = buildString {
            if (clearFirst) {
                append("logcat -c >/dev/null 2>&1; ")
            }
            append("logcat -v threadtime")
        }
        val actualMode = chooseMode(mode)
        val process = createProcess(command, actualMode)
            ?: error("无法以 ${actualMode.title} 模式启动 logcat")

        // Both readers are daemon threads, so they do not keep the process alive. They end when
        // their stream closes, for example after destroy.
        Thread({
            readStdout(process, onError, onLine)
        }, "r2ai-logfox-out").apply { isDaemon = true; start() }

        // Blank stderr lines are dropped and read failures are swallowed. Stdout failures, by
        // contrast, go to onError in readStdout.
        Thread({
            try {
                process.errorStream.bufferedReader().useLines { lines ->
                    lines.forEach { if (it.isNotBlank()) onError(it) }
                }
            } catch (_: Exception) {
            }
        }, "r2ai-logfox-err").apply { isDaemon = true; start() }

        return StartedProcess(process, actualMode, command)
    }

    private fun readStdout(
        process: Process,
        onError: (String) -> Unit,
        onLine: (String) -> Unit
    ) {
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach(onLine)
            }
        } catch (e: Exception) {
            // A read failure after destroy also lands here, so onError may fire when streaming is
            // stopped on purpose.
            onError(e.message ?: "读取 logcat 失败")
        }
    }

    fun clear(mode: LogcatTerminalMode = LogcatTerminalMode.AUTO): CommandResult {
        return execute("logcat -c", mode = mode, timeoutSeconds = 8)
    }

    fun dump(
        lines: Int = 300,
        filter: String? = null,
        mode: LogcatTerminalMode = LogcatTerminalMode.AUTO
    ): CommandResult {
        // For example, lines = 0 becomes 1 and lines = 10000 becomes 5000.
        val cappedLines = lines.coerceIn(1, 5000)
        // The filter is single-quoted, so grep -F sees it as one literal word. For example, it's
        // becomes 'it'\''s'.
        val command = if (filter.isNullOrBlank()) {
            "logcat -d -v threadtime -t $cappedLines"
        } else {
            "logcat -d -v threadtime -t $cappedLines | grep -F ${shellQuote(filter)}"
        }
        return execute(command, mode = mode, timeoutSeconds = 20)
    }

    fun execute(
        command: String,
        mode: LogcatTerminalMode = LogcatTerminalMode.AUTO,
        timeoutSeconds: Long = 15
    ): CommandResult {
        // chooseMode runs outside the try, so a refused ROOT or SHIZUKU mode throws rather than
        // becoming a CommandResult.
        val actualMode = chooseMode(mode)
        val process = createProcess(command, actualMode)
            ?: return CommandResult(127, "", "无法以 ${actualMode.title} 模式创建进程", actualMode)

        return try {
            // StringBuffer is used because the reader threads append to it while the caller thread
            // reads it.
            val stdout = StringBuffer()
            val stderr = StringBuffer()
            // Stdout and stderr are drained at the same time, so neither full pipe can stall the
            // process before waitFor returns.
            val outThread = Thread {
                runCatching {
                    process.inputStream.bufferedReader().forEachLine { stdout.appendLine(it) }
                }
            }
            val errThread = Thread {
                runCatching {
                    process.errorStream.bufferedReader().forEachLine { stderr.appendLine(it) }
                }
            }
            outThread.start()
            errThread.start()
            val completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                // On timeout the output gathered so far is kept, and "timeout" is appended to
                // stderr.
                CommandResult(124, stdout.toString(), stderr.appendLine("timeout").toString(), actualMode)
            } else {
                // Each join waits at most 500 ms, so slow readers can leave trailing output out of
                // the result.
                outThread.join(500)
                errThread.join(500)
                // The finished process is released as a timed-out one is, which frees a Shizuku
                // user-service command's pipes.
                CommandResult(process.exitValue(), stdout.toString(), stderr.toString(), actualMode).also { process.destroy() }
            }
        } catch (e: Exception) {
            runCatching { process.destroyForcibly() }
            CommandResult(1, "", e.message ?: e.toString(), actualMode)
        }
    }

    fun isRootAvailable(): Boolean {
        return runCatching {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
            // exitValue is read only after waitFor reports the exit; a probe that does not finish is
            // killed. A missing su binary makes exec throw, which gives false.
            process.waitFor(4, TimeUnit.SECONDS).also { if (!it) process.destroyForcibly() } && process.exitValue() == 0
        }.getOrDefault(false)
    }

    /**
     * apiPresent is always true and canRequestPermission mirrors serviceReady. shouldShowRationale
     * is set only when the detail text contains a fixed substring.
     */
    fun getShizukuStatus(): ShizukuStatus {
        val status = ShizukuTerminal.status()
        return ShizukuStatus(
            apiPresent = true,
            binderAlive = status.binderAlive,
            preV11 = status.preV11,
            permissionGranted = status.permissionGranted,
            canRequestPermission = status.serviceReady,
            shouldShowRationale = status.detail.contains("拒绝"),
            detail = status.detail
        )
    }

    fun isShizukuServiceReady(): Boolean {
        return getShizukuStatus().serviceReady
    }

    fun isShizukuAvailable(requestPermission: Boolean = false): Boolean {
        return if (requestPermission) {
            // With a request, this blocks up to 8 s in ensureReady; without one, it only reads the
            // current status.
            requestShizukuPermissionAndWait(8000L)
        } else {
            ShizukuTerminal.status().usable
        }
    }

    /**
     * Waits up to 2 s for the permission.
     */
    fun requestShizukuPermission(requestCode: Int = 8765): Boolean {
        return requestShizukuPermissionAndWait(2000L)
    }

    fun requestShizukuPermissionDetailed(requestCode: Int = 8765): PermissionRequestResult {
        return requestShizukuPermissionAndWaitDetailed(2000L)
    }

    fun requestShizukuPermissionAndWait(timeoutMs: Long = 25000L): Boolean {
        return requestShizukuPermissionAndWaitDetailed(timeoutMs).granted
    }

    /**
     * Both branches pass on ready.message; only granted differs.
     */
    fun requestShizukuPermissionAndWaitDetailed(timeoutMs: Long = 25000L): PermissionRequestResult {
        val ready = ShizukuTerminal.ensureReady(timeoutMs)
        return if (ready.success) {
            PermissionRequestResult(true, ready.message)
        } else {
            PermissionRequestResult(false, ready.message)
        }
    }

    fun openShizukuManager(context: Context): Boolean {
        val packageManager = context.packageManager
        val packageNames = listOf(
            "moe.shizuku.privileged.api",
            "moe.shizuku.manager"
        )
        for (packageName in packageNames) {
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: continue
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Only the first installed manager is tried.
            return runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
        }
        return false
    }

    /**
     * Every AUTO or ROOT call runs a fresh su probe that can take up to 4 s. SHIZUKU waits up to
     * 25 s for permission. ROOT and SHIZUKU throw IllegalStateException when they cannot be used.
     */
    private fun chooseMode(mode: LogcatTerminalMode): LogcatTerminalMode {
        return when (mode) {
            LogcatTerminalMode.AUTO -> when {
                isRootAvailable() -> LogcatTerminalMode.ROOT
                isShizukuAvailable(false) -> LogcatTerminalMode.SHIZUKU
                else -> LogcatTerminalMode.DEFAULT
            }

            LogcatTerminalMode.ROOT -> {
                if (isRootAvailable()) LogcatTerminalMode.ROOT
                else error("Root 权限不可用，请授权 Root 后再启动 Root 抓捕")
            }

            LogcatTerminalMode.SHIZUKU -> {
                val permission = requestShizukuPermissionAndWaitDetailed()
                if (permission.granted) LogcatTerminalMode.SHIZUKU
                else error(permission.message)
            }

            LogcatTerminalMode.DEFAULT -> LogcatTerminalMode.DEFAULT
        }
    }

    private fun createProcess(command: String, mode: LogcatTerminalMode): Process? {
        return when (mode) {
            LogcatTerminalMode.ROOT -> createRootProcess(command)
            LogcatTerminalMode.SHIZUKU -> createShizukuProcess(command)
            else -> Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
        }
    }

    private fun createRootProcess(command: String): Process? {
        return runCatching {
            // The command is fed to the su shell through its stdin.
            val process = Runtime.getRuntime().exec("su")
            // The command and a newline are written to stdin, then stdin is closed. This lets the
            // su shell exit once the command ends. Any write failure yields null.
            process.outputStream.write(command.toByteArray())
            process.outputStream.write('\n'.code)
            process.outputStream.flush()
            process.outputStream.close()
            process
        }.getOrNull()
    }

    private fun createShizukuProcess(command: String): Process? {
        return ShizukuTerminal.execute(command)
    }

    private fun shellQuote(value: String): String {
        // Each ' is closed, escaped and reopened, so the value stays one literal shell word.
        return "'" + value.replace("'", "'\\''") + "'"
    }
}
