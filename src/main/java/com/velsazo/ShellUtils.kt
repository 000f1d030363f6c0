/*
 * Runs shell commands as root and manages two long-running root tools on top of that. Every root
 * action goes through su, which returns a Result instead of throwing; spawn, pidAlive and killPid
 * use it to track background processes, with one pid file per tool. EDBG judges liveness by
 * whether its local TCP port accepts a connection, and keeps its last failure text in a volatile
 * field. EBPFDEX judges liveness by the pid in its pid file and mirrors that state in a
 * notification. installBinary resolves each tool binary before it is run.
 */
package com.velsazo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.velsazo.mcp.R2AIConfig
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Root commands (through `su -c`, as LogcatRuntime probes root) and the two outside root tools,
 * eDBG and eBPFDexDumper. Their binaries are found on PATH (stubs/ on this machine), copied into the
 * app's files dir, and run from there.
 */
object ShellUtils {
    /**
     * Exit code 124 means the command timed out. Exit code 127 means the process could not be
     * started or read. Both codes come from su below.
     */
    data class Result(val exitCode: Int, val output: String, val error: String) {
        val ok: Boolean get() = exitCode == 0
        /**
         * Joins stdout and stderr with no separator, then trims the result.
         */
        val text: String get() = (output + error).trim()
    }

    fun su(command: String, timeoutSeconds: Long = 15): Result = runCatching {
        val process = ProcessBuilder("su", "-c", command).redirectInput(File("/dev/null")).start()
        val err = StringBuffer()
        // Each stream is drained on its own thread, so a command that fills one pipe cannot stall
        // while this thread waits for it to exit.
        val errThread = Thread { runCatching { process.errorStream.bufferedReader().forEachLine { err.appendLine(it) } } }.apply { start() }
        val out = StringBuffer()
        val outThread = Thread { runCatching { process.inputStream.bufferedReader().forEachLine { out.appendLine(it) } } }.apply { start() }
        // On timeout the process is killed, and any output read so far is kept, with " timeout"
        // appended to the error text.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { process.destroyForcibly(); return Result(124, out.toString(), "$err timeout") }
        // The joins are bounded: each reader thread gets at most half a second after exit to
        // finish, so late lines can be cut off.
        outThread.join(500); errThread.join(500)
        Result(process.exitValue(), out.toString(), err.toString())
    }.getOrElse { Result(127, "", it.message ?: it.toString()) }

    /**
     * Runs id with a 4-second limit. A nonzero exit, a timeout or a launch failure all mean no
     * root.
     */
    fun hasRootAccess(): Boolean = su("id", 4).ok

    /**
     * Uses POSIX single quoting: each ' becomes '\'' so the whole value stays one shell argument.
     * For example, a'b becomes 'a'\''b'.
     */
    fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /** Copies the named tool from PATH into filesDir/bin (once) and returns it, or null. */
    fun installBinary(context: Context, name: String): File? {
        val target = File(context.filesDir, "bin/$name")
        // An executable copy that is already in place is returned as is, so a newer binary on PATH
        // is not picked up afterwards.
        if (target.canExecute()) return target
        // Takes the first PATH directory that holds an executable file with this name. Returns
        // null if PATH is unset or nothing matches.
        val source = System.getenv("PATH").orEmpty().split(':').map { File(it, name) }.firstOrNull { it.isFile && it.canExecute() } ?: return null
        target.parentFile?.mkdirs()
        source.copyTo(target, overwrite = true)
        // Returns null when the execute bit cannot be set, even though the file was copied.
        return target.takeIf { it.setExecutable(true, false) }
    }

    /** Starts [command] detached in the background as root; returns its pid or null. */
    private fun spawn(command: String, log: File, pidFile: File): Long? {
        log.parentFile?.mkdirs()
        // The command runs in the background and appends its output to the log. $! is the
        // background pid; it is written to pidFile and then printed back, so it can be parsed
        // here.
        val result = su("nohup $command >> ${quote(log.absolutePath)} 2>&1 </dev/null & echo \$! > ${quote(pidFile.absolutePath)}; cat ${quote(pidFile.absolutePath)}")
        return result.output.trim().toLongOrNull()
    }

    private fun pidAlive(pidFile: File): Boolean {
        // A missing or unparsable pid file counts as not running. kill -0 only tests that the pid
        // exists.
        val pid = pidFile.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: return false
        return su("kill -0 $pid", 4).ok
    }

    private fun killPid(pidFile: File): Boolean {
        val pid = pidFile.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: return false
        su("kill $pid", 4)
        // Sends SIGTERM, then polls up to 30 times at 100 ms intervals (about 3 s plus su time)
        // before sending SIGKILL. The result is true whenever a pid was read, even when SIGKILL
        // was needed; it is false only when there was no usable pid file.
        repeat(30) { if (!su("kill -0 $pid", 4).ok) { pidFile.delete(); return true }; Thread.sleep(100) }
        su("kill -9 $pid", 4); pidFile.delete()
        return true
    }

    object EDBG {
        /**
         * Volatile because start and stop may run on threads other than the one that calls
         * lastError.
         */
        @Volatile private var error = ""

        fun lastError(): String = error

        /** eDBG serves its MCP on R2AIConfig.edbgMcpPort; running means that port answers. */
        fun isRunning(): Boolean = runCatching {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", R2AIConfig.edbgMcpPort), 300) }
            true
        }.getOrDefault(false)

        private fun dir(context: Context) = File(context.filesDir, "edbg")

        fun start(context: Context): Boolean {
            // If the port already answers, start counts as successful and spawns nothing.
            if (isRunning()) return true
            if (!hasRootAccess()) { error = "Root 不可用"; return false }
            val bin = installBinary(context, "edbg") ?: run { error = "未找到 eDBG 二进制"; return false }
            val log = File(dir(context), "edbg.log")
            val port = R2AIConfig.edbgMcpPort
            spawn("${quote(bin.absolutePath)} --mcp --host 127.0.0.1 --port $port", log, File(dir(context), "edbg.pid"))
                ?: run { error = "eDBG 进程启动失败"; return false }
            // Waits for the port to open, polling up to 50 times at 100 ms intervals.
            repeat(50) { if (isRunning()) { error = ""; return true }; Thread.sleep(100) }
            // The error text is the last three log lines joined together. It falls back to a port
            // message when the log is missing or blank.
            error = log.takeIf { it.isFile }?.readLines()?.takeLast(3)?.joinToString(" ")?.ifBlank { null } ?: "eDBG 端口 $port 未就绪"
            return false
        }

        fun stop(context: Context): Boolean {
            // The port is polled afterwards, because killPid's result does not show whether the
            // server has closed.
            killPid(File(dir(context), "edbg.pid"))
            repeat(20) { if (!isRunning()) return true; Thread.sleep(100) }
            error = "eDBG 仍在运行"
            return false
        }
    }

    object EBPFDEX {
        private const val CHANNEL_ID = "ebpfdex_status"
        private const val NOTIFICATION_ID = 7305

        fun dir(context: Context) = File(context.filesDir, "ebpfdex")
        /**
         * Creates the folder on every call, so callers can write into it straight away.
         */
        fun outputDir(context: Context) = File(dir(context), "out").apply { mkdirs() }
        private fun log(context: Context) = File(dir(context), "dump.log")
        private fun pidFile(context: Context) = File(dir(context), "dump.pid")
        private fun bin(context: Context) = installBinary(context, "ebpfdex")

        /** Needs root and the dumper binary; true once the installed binary answers. */
        fun installRuntime(context: Context): Boolean {
            if (!hasRootAccess()) return false
            val bin = bin(context) ?: return false
            outputDir(context)
            return su("${quote(bin.absolutePath)} version").ok
        }

        fun isDumping(context: Context): Boolean = pidAlive(pidFile(context))

        fun status(context: Context): String {
            val bin = File(context.filesDir, "bin/ebpfdex")
            // Checks the fixed path directly instead of calling installBinary, so asking for
            // status never copies the binary.
            val version = if (bin.canExecute()) su("${quote(bin.absolutePath)} version").text else "未安装"
            return "runtime: $version\nroot: ${hasRootAccess()}\ndumping: ${isDumping(context)}\noutput: ${outputDir(context).absolutePath}"
        }

        fun command(context: Context, args: String, timeoutSeconds: Long = 30): Result {
            val bin = bin(context) ?: return Result(127, "", "未找到 eBPFDexDumper 二进制")
            // Runs inside the output folder, so any relative files the tool writes land there.
            return su("cd ${quote(outputDir(context).absolutePath)} && ${quote(bin.absolutePath)} $args", timeoutSeconds)
        }

        fun dump(context: Context, packageName: String, apkPath: String?): String {
            // Only one dump runs at a time, judged by the pid file.
            if (isDumping(context)) return "已有 dump 在运行"
            val bin = bin(context) ?: return "未找到 eBPFDexDumper 二进制"
            val apk = apkPath?.let { " -a ${quote(it)}" }.orEmpty()
            val pid = spawn("${quote(bin.absolutePath)} dump -p ${quote(packageName)} -o ${quote(outputDir(context).absolutePath)}$apk", log(context), pidFile(context))
                ?: return "dump 启动失败"
            refreshNotification(context)
            return "dump 已启动: pid=$pid package=$packageName"
        }

        /**
         * The notification is refreshed after the kill in every case, so it returns to the idle
         * text.
         */
        fun stopDump(context: Context): Boolean = killPid(pidFile(context)).also { refreshNotification(context) }

        /**
         * lines is clamped to 1..2000, so 0 gives the last line and 5000 gives the last 2000.
         */
        fun logs(context: Context, lines: Int): String =
            log(context).takeIf { it.isFile }?.readLines()?.takeLast(lines.coerceIn(1, 2000))?.joinToString("\n").orEmpty()

        fun outputs(context: Context): List<File> = outputDir(context).walkTopDown().filter { it.isFile }.toList()

        fun refreshNotification(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel that already exists has no effect, so this can run on every
            // refresh.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "eBPF DEX", NotificationManager.IMPORTANCE_LOW))
            val text = if (isDumping(context)) "正在 dump，输出: ${outputDir(context).absolutePath}" else "空闲，输出文件 ${outputs(context).size} 个"
            // The fixed id means each refresh replaces the previous notification instead of adding
            // a new one.
            manager.notify(NOTIFICATION_ID, Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_info_details).setContentTitle("eBPFDexDumper").setContentText(text).setOngoing(false).build())
        }

        fun cancelNotification(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }
    }
}
