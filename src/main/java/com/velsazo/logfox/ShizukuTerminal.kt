/*
 * Runs shell commands through a Shizuku user service and hands them back as java.lang.Process
 * objects. init stores the application context and installs the Shizuku listeners. execute calls
 * ensureReady, which checks status, requests permission if needed, and binds the user service,
 * waiting on a latch for each step. It then asks the service to start the command and wraps the
 * returned file descriptors in ShizukuUserProcess. userService and serviceConnection are shared
 * under lock, while lastError carries the latest failure text that status and ensureReady report.
 * Binding cannot succeed before init, because userServiceArgs is null without a context.
 */
package com.velsazo.logfox

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import rikka.shizuku.Shizuku

object ShizukuTerminal {
    /**
     * A snapshot built by status(). serviceReady needs a live binder and a v11+ server, and usable
     * also needs the permission.
     */
    data class Status(
        val binderAlive: Boolean,
        val preV11: Boolean,
        val permissionGranted: Boolean,
        val serviceBound: Boolean,
        val detail: String
    ) {
        val serviceReady: Boolean
            get() = binderAlive && !preV11
        val usable: Boolean
            get() = serviceReady && permissionGranted
    }

    data class Result(
        val success: Boolean,
        val message: String
    )

    /**
     * Guards userService and serviceConnection, which the binder callbacks and the dead-binder
     * listener also write.
     */
    private val lock = Any()
    /**
     * Set by compareAndSet so the listeners are added once; it is reset to false on failure so a
     * later call retries.
     */
    private val permissionListenersInstalled = AtomicBoolean(false)
    /**
     * Latches of callers blocked in requestPermissionAndWait; the permission listener counts all
     * of them down and clears the list, and the list is locked on itself.
     */
    private val permissionWaiters = mutableListOf<CountDownLatch>()
    /**
     * Holds the last failure text, with an empty string meaning no error; success paths set it
     * back to empty.
     */
    private val lastError = AtomicReference("")
    private var appContext: Context? = null
    private var serviceConnection: ServiceConnection? = null
    private var userService: ILogFoxUserService? = null

    /**
     * Passed to requestPermission and matched in the result listener, which ignores results
     * carrying any other code.
     */
    private const val PERMISSION_REQUEST_ID = 8765

    /**
     * Must run before a bind can work, because userServiceArgs returns null while appContext is
     * unset.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        ensurePermissionListener()
    }

    /**
     * Each Shizuku query is wrapped in runCatching with a pessimistic default, so a throwing call
     * reads as not alive, pre-v11 or not granted rather than propagating.
     */
    fun status(): Status {
        ensurePermissionListener()
        val binderAlive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        val preV11 = runCatching { Shizuku.isPreV11() }.getOrDefault(true)
        val permissionGranted = runCatching {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        // A held proxy counts as bound only if its binder still answers a ping.
        val serviceBound = synchronized(lock) {
            val service = userService
            service != null && runCatching { service.asBinder().pingBinder() }.getOrDefault(false)
        }
        val errorHint = lastError.get()
        // Picks the first failing condition in this order. For example, a live v11+ binder with
        // permission granted, no service bound and a non-blank lastError yields the bind-failure
        // message with that error appended.
        val detail = when {
            !binderAlive -> "Shizuku 服务未连接，请先在 Shizuku 应用中启动服务"
            preV11 -> "Shizuku 版本过旧，需要 v11+"
            !permissionGranted -> "Shizuku 已连接，等待应用授权。请点“授权 Shizuku”并在 Shizuku 应用中允许"
            serviceBound -> "Shizuku 已就绪"
            errorHint.isNotBlank() -> "Shizuku 已授权，但 UserService 绑定失败: $errorHint"
            else -> "Shizuku 已授权，等待绑定 UserService"
        }
        return Status(
            binderAlive = binderAlive,
            preV11 = preV11,
            permissionGranted = permissionGranted,
            serviceBound = serviceBound,
            detail = detail
        )
    }

    /**
     * Checks the server, then the permission, then the binding. timeoutMs applies separately to
     * the permission wait and the bind wait, so a call can block for up to about twice timeoutMs.
     */
    fun ensureReady(timeoutMs: Long = 25_000L): Result {
        ensurePermissionListener()
        val current = status()
        if (!current.serviceReady) {
            return Result(false, current.detail)
        }
        if (!current.permissionGranted) {
            if (!requestPermissionAndWait(timeoutMs = timeoutMs)) {
                // Prefers the recorded error, then the current status detail, then a fixed
                // fallback text.
                return Result(false, lastError.get().ifBlank { status().detail.ifBlank { "Shizuku 未授权" } })
            }
        }
        if (!bindUserServiceAndWait(timeoutMs = timeoutMs)) {
            return Result(false, lastError.get().ifBlank { "UserService 绑定失败" })
        }
        lastError.set("")
        return Result(true, "Shizuku 已就绪")
    }

    /**
     * Returns true at once if permission is already held. It fails without asking if the binder is
     * dead or Shizuku says a rationale should be shown, and it records the reason in lastError.
     */
    fun requestPermissionAndWait(timeoutMs: Long = 25_000L): Boolean {
        ensurePermissionListener()
        if (runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)) {
            return true
        }
        if (!runCatching { Shizuku.pingBinder() }.getOrDefault(false)) {
            lastError.set("Shizuku 服务未连接")
            return false
        }
        if (runCatching { Shizuku.shouldShowRequestPermissionRationale() }.getOrDefault(false)) {
            lastError.set("授权曾被拒绝，请打开 Shizuku 应用手动允许 NexusBridge")
            return false
        }
        // The latch is registered before the request is sent, so a result that arrives quickly
        // still finds it to release.
        val latch = CountDownLatch(1)
        synchronized(permissionWaiters) {
            permissionWaiters += latch
        }
        val requestFailure = runCatching { Shizuku.requestPermission(PERMISSION_REQUEST_ID) }.exceptionOrNull()
        if (requestFailure != null) {
            // Removes the latch on failure so the list does not keep it.
            synchronized(permissionWaiters) {
                permissionWaiters -= latch
            }
            lastError.set(requestFailure.message ?: requestFailure.javaClass.simpleName)
            return false
        }
        // Each pass re-checks the permission and then waits at most 400 ms. With the default 25000
        // ms and no listener callback, that is roughly 63 waits before the deadline.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)) {
                synchronized(permissionWaiters) {
                    permissionWaiters -= latch
                }
                lastError.set("")
                return true
            }
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0L) break
            // The permission listener releases the latch early; otherwise poll every 400 ms.
            latch.await(remaining.coerceAtMost(400L), TimeUnit.MILLISECONDS)
        }
        synchronized(permissionWaiters) {
            permissionWaiters -= latch
        }
        // One last check after the deadline, since the grant may land after the loop's final
        // check.
        val granted = runCatching {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        if (!granted) {
            lastError.set("未完成 Shizuku 授权，请在 Shizuku 应用中允许 com.nexusbridge.app")
        }
        return granted
    }

    /**
     * Returns null if ensureReady fails, no service is held, the service returns a negative id, or
     * the output or error descriptor is null. The return inside runCatching leaves execute
     * directly, and thrown exceptions are recorded in lastError.
     */
    fun execute(command: String): java.lang.Process? {
        val ready = ensureReady()
        if (!ready.success) return null
        val service = synchronized(lock) { userService } ?: return null
        return runCatching {
            val processId = service.execute(command)
            if (processId < 0L) return null
            val outputFd = service.processOutput(processId) ?: return null
            val errorFd = service.processError(processId) ?: return null
            // May be null; the process then gets an output stream that discards every write.
            val inputFd = service.processInput(processId)
            ShizukuUserProcess(
                service = service,
                processId = processId,
                outputFd = outputFd,
                errorFd = errorFd,
                inputFd = inputFd
            )
        }.onFailure {
            lastError.set(it.message ?: it.javaClass.simpleName)
        }.getOrNull()
    }

    /**
     * Asks Shizuku to unbind and remove the service, then clears both fields even if unbinding
     * threw. Without a context, args is null and only the fields are cleared.
     */
    fun exit() {
        synchronized(lock) {
            val args = userServiceArgs
            val connection = serviceConnection
            runCatching {
                if (args != null) {
                    Shizuku.unbindUserService(args, connection, true)
                }
            }
            userService = null
            serviceConnection = null
        }
    }

    private fun ensurePermissionListener() {
        if (!permissionListenersInstalled.compareAndSet(false, true)) return
        runCatching {
            // Records the outcome in lastError before waking every waiter, so a woken caller
            // already sees the error text.
            Shizuku.addRequestPermissionResultListener { requestCode, grantResult ->
                if (requestCode != PERMISSION_REQUEST_ID) return@addRequestPermissionResultListener
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    lastError.set("")
                } else {
                    lastError.set("Shizuku 授权被拒绝")
                }
                synchronized(permissionWaiters) {
                    permissionWaiters.toList().forEach { it.countDown() }
                    permissionWaiters.clear()
                }
            }
            // Drops the cached proxy when the Shizuku binder dies, so the next ensureReady binds
            // again.
            Shizuku.addBinderDeadListener {
                synchronized(lock) {
                    userService = null
                    serviceConnection = null
                }
            }
        }.onFailure {
            permissionListenersInstalled.set(false)
            lastError.set(it.message ?: it.javaClass.simpleName)
        }
    }

    /**
     * Builds new args on each access from the stored context; exit and bindUserServiceAndWait each
     * use their own instance.
     */
    private val userServiceArgs: Shizuku.UserServiceArgs?
        get() {
            val context = appContext ?: return null
            return Shizuku.UserServiceArgs(
                ComponentName(context, LogFoxUserService::class.java)
            )
                .daemon(false)
                .processNameSuffix("logfox")
                .debuggable(false)
                .version(145)
                .tag("NexusBridgeLogFox")
        }

    /**
     * Reuses a held proxy whose binder still answers; otherwise it binds and waits up to timeoutMs
     * for onServiceConnected.
     */
    private fun bindUserServiceAndWait(timeoutMs: Long): Boolean {
        synchronized(lock) {
            val service = userService
            if (service != null && runCatching { service.asBinder().pingBinder() }.getOrDefault(false)) return true
        }
        val args = userServiceArgs ?: run {
            lastError.set("应用上下文未初始化")
            return false
        }
        val latch = CountDownLatch(1)
        val error = AtomicReference<String?>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // An absent or dead binder still counts the latch down, so the waiter wakes at
                // once with a specific error instead of timing out.
                if (binder == null || !binder.pingBinder()) {
                    error.set("UserService binder 无效")
                    latch.countDown()
                    return
                }
                // Proxy and connection are published under lock so status, execute and exit see
                // them together.
                synchronized(lock) {
                    userService = ILogFoxUserService.Stub.asInterface(binder)
                    if (userService == null) {
                        error.set("UserService asInterface 失败")
                    }
                    serviceConnection = this
                }
                latch.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                synchronized(lock) {
                    userService = null
                    serviceConnection = null
                }
            }
        }
        return runCatching {
            Shizuku.bindUserService(args, connection)
            val connected = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // The latch can be released while userService is still null, so both conditions are
            // checked before reporting success.
            val bound = synchronized(lock) { userService != null }
            if (!connected || !bound) {
                lastError.set(error.get() ?: "UserService 绑定超时")
                // On failure the binding is asked to be removed, and any error from that call is
                // ignored.
                runCatching { Shizuku.unbindUserService(args, connection, true) }
                false
            } else {
                lastError.set("")
                true
            }
        }.getOrElse {
            lastError.set(it.message ?: it.javaClass.simpleName)
            false
        }
    }

    /**
     * Adapts a command run in the user service to java.lang.Process. The command's stdout
     * descriptor backs getInputStream, its stderr backs getErrorStream, and its stdin backs
     * getOutputStream.
     */
    private class ShizukuUserProcess(
        private val service: ILogFoxUserService,
        private val processId: Long,
        outputFd: ParcelFileDescriptor,
        errorFd: ParcelFileDescriptor,
        inputFd: ParcelFileDescriptor?
    ) : java.lang.Process() {
        private val outputStreamImpl: OutputStream = inputFd?.let { ParcelFileDescriptor.AutoCloseOutputStream(it) }
            ?: object : OutputStream() {
                override fun write(b: Int) = Unit
            }
        private val inputStreamImpl: InputStream = ParcelFileDescriptor.AutoCloseInputStream(outputFd)
        private val errorStreamImpl: InputStream = ParcelFileDescriptor.AutoCloseInputStream(errorFd)
        private val destroyed = AtomicBoolean(false)
        /**
         * -1 means the exit code is not known yet.
         */
        @Volatile private var exitCode = -1

        override fun getOutputStream(): OutputStream = outputStreamImpl

        override fun getInputStream(): InputStream = inputStreamImpl

        override fun getErrorStream(): InputStream = errorStreamImpl

        /**
         * This returns once the user service reports the command's exit, or after destroy() has
         * run. A process destroyed before its exit was seen reports 0.
         */
        override fun waitFor(): Int {
            while (!destroyed.get() && remoteExitValue() < 0) {
                Thread.sleep(100L)
            }
            return exitValue()
        }

        override fun exitValue(): Int {
            val code = remoteExitValue()
            if (code >= 0) return code
            if (!destroyed.get()) {
                throw IllegalThreadStateException("process has not exited")
            }
            return 0
        }

        // Kept once seen, since destroy() removes the command from the user service.
        private fun remoteExitValue(): Int {
            // Queries the service only while no code is known, and a failing call counts as -1.
            if (exitCode < 0) exitCode = runCatching { service.exitValue(processId) }.getOrDefault(-1)
            return exitCode
        }

        override fun destroy() {
            // The compareAndSet makes repeated destroy calls no-ops. Each close runs in its own
            // runCatching, so one failing stream does not skip the rest.
            if (!destroyed.compareAndSet(false, true)) return
            runCatching { service.destroyProcess(processId) }
            runCatching { inputStreamImpl.close() }
            runCatching { errorStreamImpl.close() }
            runCatching { outputStreamImpl.close() }
        }
    }
}
