/*
 * Runs one logcat capture session as a process-wide singleton and publishes its status as
 * immutable LogFoxRuntimeState snapshots. Public calls pass through init, which sets up
 * LogFoxStore and LogcatRuntime and creates the notification channels. State changes are made
 * under lock through updateStateLocked, which also pushes each new snapshot to every registered
 * listener. Once start launches LogcatRuntime, raw lines come back through onLogLine into
 * LogcatParser and LogFoxStore, and a newly started crash may raise a throttled notification.
 * Runtime errors arrive separately through onRuntimeError.
 */
package com.velsazo.logfox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.velsazo.MainActivity
import java.util.concurrent.CopyOnWriteArraySet

object LogFoxManager {
    private const val TAG = "LogFoxManager"
    private const val CRASH_CHANNEL_ID = "LOGFOX_CRASHES"
    private const val STATUS_CHANNEL_ID = "LOGFOX_STATUS"
    private const val CRASH_NOTIFICATION_ID = 2024
    private const val MIN_CRASH_NOTIFICATION_INTERVAL_MS = 10_000L

    /**
     * Guards state, process and the start and stop sequence. Kotlin synchronized is reentrant, so
     * start can call init, which locks again, without deadlocking.
     */
    private val lock = Any()
    /**
     * Because this is a set, adding the same lambda twice registers it only once. Copy-on-write
     * iteration lets listeners be added or removed while updateStateLocked is notifying them.
     */
    private val listeners = CopyOnWriteArraySet<(LogFoxRuntimeState) -> Unit>()

    private var appContext: Context? = null
    private var process: LogcatRuntime.StartedProcess? = null
    private var state = LogFoxRuntimeState()
    /**
     * Holds the time of the last crash notification actually shown. Suppressed crashes do not move
     * it.
     */
    private var lastCrashNotificationAt = 0L

    /**
     * Every public entry point calls this, so it runs repeatedly. Each call re-reads settings and
     * recomputes the crash count, which listCrashes caps at its limit of 300 stored crashes.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        LogFoxStore.init(context)
        LogcatRuntime.init(context)
        createNotificationChannels(context)
        synchronized(lock) { state = state.copy(
            terminalMode = LogFoxStore.getSettings().terminalMode,
            crashCount = LogFoxStore.listCrashes(500).size,
            recordingTitle = LogFoxStore.activeRecordingTitle()
        ) }
    }

    fun currentState(): LogFoxRuntimeState = synchronized(lock) { state }

    fun addListener(listener: (LogFoxRuntimeState) -> Unit) {
        listeners.add(listener)
        // The new listener receives the current snapshot at once, so it does not wait for the next
        // change.
        listener(currentState())
    }

    fun removeListener(listener: (LogFoxRuntimeState) -> Unit) {
        listeners.remove(listener)
    }

    fun start(
        context: Context,
        mode: LogcatTerminalMode = LogFoxStore.getSettings().terminalMode,
        clearFirst: Boolean = false
    ): LogFoxRuntimeState = synchronized(lock) {
        init(context)
        // A live process means capture is already running, so the current state is returned
        // without restarting or switching mode.
        if (process != null) return state

        // running is set before the process launches so listeners see the start immediately. The
        // catch block rolls it back if LogcatRuntime.start throws.
        updateStateLocked(
            state.copy(
                running = true,
                paused = false,
                terminalMode = mode,
                startedAt = System.currentTimeMillis(),
                lastError = null,
                recordingTitle = LogFoxStore.activeRecordingTitle()
            )
        )
        try {
            val startedProcess = LogcatRuntime.start(
                mode = mode,
                clearFirst = clearFirst,
                onLine = ::onLogLine,
                onError = ::onRuntimeError
            )
            process = startedProcess
            // actualMode comes from the started process and is kept separate from the requested
            // terminalMode.
            updateStateLocked(
                state.copy(
                    actualMode = startedProcess.actualMode,
                    lastError = null
                )
            )
        } catch (t: Throwable) {
            Log.e(TAG, "启动 LogFox 失败", t)
            process = null
            updateStateLocked(
                state.copy(
                    running = false,
                    lastError = t.message ?: t.toString()
                )
            )
        }
        state
    }

    fun stop(): LogFoxRuntimeState = synchronized(lock) {
        // With no process, destroy is skipped and only the flags and recording title are
        // refreshed.
        process?.destroy()
        process = null
        updateStateLocked(state.copy(running = false, paused = false, recordingTitle = LogFoxStore.activeRecordingTitle()))
        state
    }

    fun pause(paused: Boolean): LogFoxRuntimeState = synchronized(lock) {
        updateStateLocked(state.copy(paused = paused))
        state
    }

    fun toggle(context: Context): LogFoxRuntimeState {
        // Decides from a snapshot read before locking, then calls start or stop, each of which
        // takes the lock on its own.
        return if (currentState().running) stop() else start(context)
    }

    fun clear(context: Context, clearSystemBuffer: Boolean = false) {
        init(context)
        LogFoxStore.clearLogs()
        if (clearSystemBuffer) {
            // Failures while clearing the device buffer are swallowed. The stored logs and the
            // line counter are still reset.
            runCatching { LogcatRuntime.clear(LogFoxStore.getSettings().terminalMode) }
        }
        synchronized(lock) {
            updateStateLocked(state.copy(totalLines = 0, lastError = null))
        }
    }

    fun updateSettings(context: Context, settings: LogFoxSettings) {
        init(context)
        LogFoxStore.updateSettings(settings)
        synchronized(lock) {
            updateStateLocked(state.copy(terminalMode = settings.terminalMode))
        }
    }

    fun startRecording(context: Context, title: String? = null): String {
        init(context)
        val file = LogFoxStore.startRecording(title)
        synchronized(lock) {
            updateStateLocked(state.copy(recordingTitle = LogFoxStore.activeRecordingTitle()))
        }
        return file.absolutePath
    }

    fun stopRecording(): LogcatRecording? {
        val recording = LogFoxStore.stopRecording()
        synchronized(lock) {
            updateStateLocked(state.copy(recordingTitle = null))
        }
        return recording
    }

    /**
     * Called by LogcatRuntime for each raw line. While paused, lines are dropped rather than
     * buffered, so they are neither stored nor counted.
     */
    private fun onLogLine(line: String) {
        if (currentState().paused) return
        val entry = LogcatParser.parse(line)
        val addResult = LogFoxStore.add(entry)
        // crashCount is recomputed from the store on every line, outside the lock, instead of
        // being incremented.
        val crashCount = LogFoxStore.listCrashes(500).size
        synchronized(lock) {
            updateStateLocked(
                state.copy(
                    totalLines = state.totalLines + 1,
                    crashCount = crashCount,
                    lastError = null,
                    recordingTitle = LogFoxStore.activeRecordingTitle()
                )
            )
        }
        val crash = addResult.crash
        // Only the line that begins a crash record can notify, and only when the notifyCrashes
        // setting is on.
        if (addResult.crashStarted && crash != null && LogFoxStore.getSettings().notifyCrashes) {
            notifyCrash(crash)
        }
    }

    private fun onRuntimeError(error: String) {
        // Blank errors are ignored. Other errors are logged and written into the store as a parsed
        // line prefixed with "LogFox: ". Each is kept as lastError until a later log line or start
        // clears it.
        if (error.isBlank()) return
        Log.w(TAG, error)
        LogFoxStore.add(LogcatParser.parse("LogFox: $error"))
        synchronized(lock) {
            updateStateLocked(state.copy(lastError = error))
        }
    }

    /**
     * Callers must hold lock. Listeners run synchronously on the calling thread while the lock is
     * held, so a slow listener delays capture. runCatching keeps one failing listener from
     * stopping the rest.
     */
    private fun updateStateLocked(newState: LogFoxRuntimeState) {
        state = newState
        listeners.forEach { listener ->
            runCatching { listener(newState) }
        }
    }

    /**
     * This runs on every init. Recreating a channel with an existing id keeps any importance the
     * user changed and only updates the name and description.
     */
    private fun createNotificationChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CRASH_CHANNEL_ID,
                "LogFox 崩溃提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "LogFox 检测到 Java/JNI 崩溃或 ANR 时提醒"
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                STATUS_CHANNEL_ID,
                "LogFox 后台采集",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "LogFox 后台 logcat 采集状态"
            }
        )
    }

    private fun notifyCrash(crash: LogcatCrashRecord) {
        val context = appContext ?: return
        val now = System.currentTimeMillis()
        // For example, crashes at 0 s, 4 s and 12 s notify at 0 s and 12 s, while the 4 s crash is
        // only logged.
        if (now - lastCrashNotificationAt < MIN_CRASH_NOTIFICATION_INTERVAL_MS) {
            Log.w(TAG, "崩溃通知触发过快，已合并/抑制: ${crash.title}")
            return
        }
        lastCrashNotificationAt = now
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
        // notification opens MainActivity.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For example, package com.example, type JAVA and a long first line give "com.example ·
        // JAVA · " followed by the first 80 characters of that line.
        val text = buildString {
            crash.packageName?.let { append(it).append(" · ") }
            append(crash.type)
            if (crash.lines.isNotEmpty()) {
                append(" · ").append(crash.lines.first().take(80))
            }
        }
        val notification = NotificationCompat.Builder(context, CRASH_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("LogFox 捕获崩溃")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("${crash.title}\n$text"))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The fixed id means each new crash notification replaces the previous one instead of
        // stacking.
        context.getSystemService(NotificationManager::class.java)
            .notify(CRASH_NOTIFICATION_ID, notification)
    }
}
