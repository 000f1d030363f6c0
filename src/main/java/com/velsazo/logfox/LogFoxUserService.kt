package com.velsazo.logfox

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

/**
 * The Shizuku user service: runs each command with sh -c and hands its stdout, stderr and stdin back
 * as ParcelFileDescriptors. The streams are named pipes (mkfifo) that the shell opens itself, so
 * they stream in real time wherever ParcelFileDescriptor can open a file.
 */
class LogFoxUserService() : ILogFoxUserService.Stub() {
    @Suppress("UNUSED_PARAMETER")
    constructor(context: Context) : this()

    private class Entry(val process: Process, val dir: File, val out: ParcelFileDescriptor, val err: ParcelFileDescriptor, val input: ParcelFileDescriptor)

    private val nextId = AtomicLong(1)
    private val processes = ConcurrentHashMap<Long, Entry>()

    private fun shellQuote(file: File) = "'" + file.absolutePath.replace("'", "'\\''") + "'"

    override fun execute(command: String?): Long {
        if (command.isNullOrBlank()) return -1L
        return runCatching {
            val dir = Files.createTempDirectory("logfox-us").toFile()
            val (out, err, input) = listOf("out", "err", "in").map { File(dir, it) }
            check(ProcessBuilder("mkfifo", out.path, err.path, input.path).start().waitFor(5, TimeUnit.SECONDS)) { "mkfifo" }
            // The shell opens out, err, then in; this side opens them in the same order.
            val process = ProcessBuilder("sh", "-c", "exec >${shellQuote(out)} 2>${shellQuote(err)} <${shellQuote(input)}\n$command").start()
            val entry = Entry(process, dir,
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY),
                ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY),
                ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_WRITE_ONLY))
            val id = nextId.getAndIncrement()
            processes[id] = entry
            id
        }.getOrDefault(-1L)
    }

    // Across processes the parcel carries a copy; this side's copy is closed by destroyProcess.
    override fun processOutput(processId: Long): ParcelFileDescriptor? = processes[processId]?.out
    override fun processError(processId: Long): ParcelFileDescriptor? = processes[processId]?.err
    override fun processInput(processId: Long): ParcelFileDescriptor? = processes[processId]?.input

    override fun destroyProcess(processId: Long) {
        val entry = processes.remove(processId) ?: return
        runCatching { entry.process.destroy() }
        runCatching { entry.process.destroyForcibly() }
        listOf(entry.out, entry.err, entry.input).forEach { runCatching { it.close() } }
        entry.dir.deleteRecursively()
    }

    override fun exitValue(processId: Long): Int =
        processes[processId]?.process?.takeUnless { it.isAlive }?.exitValue() ?: -1

    override fun destroy() {
        processes.keys.toList().forEach(::destroyProcess)
    }

    override fun exit() {
        destroy()
        // Only a separate Shizuku user-service process exits; in the app's own process it just cleans up.
        if (System.getProperty("logfox.userservice.process") == "true") exitProcess(0)
    }
}
