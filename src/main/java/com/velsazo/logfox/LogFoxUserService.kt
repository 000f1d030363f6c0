package com.velsazo.logfox

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

/** The Shizuku user service: runs each command with sh -c and hands its streams back as pipes. */
class LogFoxUserService() : ILogFoxUserService.Stub() {
    @Suppress("UNUSED_PARAMETER")
    constructor(context: Context) : this()

    private class Entry(val process: Process, val out: ParcelFileDescriptor, val err: ParcelFileDescriptor, val input: ParcelFileDescriptor)

    private val nextId = AtomicLong(1)
    private val processes = ConcurrentHashMap<Long, Entry>()

    override fun execute(command: String?): Long {
        if (command.isNullOrBlank()) return -1L
        return runCatching {
            val process = ProcessBuilder("sh", "-c", command).start()
            val outPipe = ParcelFileDescriptor.createPipe()
            val errPipe = ParcelFileDescriptor.createPipe()
            val inPipe = ParcelFileDescriptor.createPipe()
            pump(process.inputStream, ParcelFileDescriptor.AutoCloseOutputStream(outPipe[1]))
            pump(process.errorStream, ParcelFileDescriptor.AutoCloseOutputStream(errPipe[1]))
            pump(ParcelFileDescriptor.AutoCloseInputStream(inPipe[0]), process.outputStream)
            val id = nextId.getAndIncrement()
            processes[id] = Entry(process, outPipe[0], errPipe[0], inPipe[1])
            id
        }.getOrDefault(-1L)
    }

    private fun pump(from: InputStream, to: OutputStream) {
        Thread({
            runCatching { from.use { input -> to.use { input.copyTo(it, 4096); it.flush() } } }
        }, "logfox-user-pump").apply { isDaemon = true; start() }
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
    }

    override fun destroy() {
        processes.keys.toList().forEach(::destroyProcess)
    }

    override fun exit() {
        destroy()
        // Only a separate Shizuku user-service process exits; in the app's own process it just cleans up.
        if (System.getProperty("logfox.userservice.process") == "true") exitProcess(0)
    }
}
