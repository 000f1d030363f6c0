/*
 * Runs an embedded Ktor HTTP server for one engine kind inside a foreground service, with each
 * subclass supplying the kind, notification id, stop broadcast action and port. onCreate
 * initializes the configs, posts the foreground notification, then starts the server on a
 * background coroutine. Each status line the server reports passes through update into both the
 * notification text and a log broadcast to MainActivity. The notification's stop action or
 * onTaskRemoved stops the service, and onDestroy shuts the server down and broadcasts
 * stoppedAction.
 */
package com.velsazo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.velsazo.MainActivity
import com.velsazo.engines.EngineKind
import com.velsazo.engines.EngineRuntime
import com.velsazo.mcp.EngineMcpServer
import com.velsazo.mcp.R2AIConfig

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BaseEngineMcpService : Service() {
    protected abstract val kind: EngineKind
    protected abstract val notificationId: Int
    protected abstract val stoppedAction: String

    private var server: EmbeddedServer<*, *>? = null
    /**
     * Uncaught failures in coroutines launched here go to fail, so the service reports them and
     * stops; SupervisorJob keeps one failed child from cancelling the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        fail(e)
    })
    /**
     * Last status message, shown after the address in the notification text and replaced by each
     * update call.
     */
    private var status = "待机中"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        R2AIConfig.init(this)
        EngineRuntime.init(this)
        val channelId = "${kind.name}_MCP_CHANNEL"
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channelId, "${kind.title} MCP 服务", NotificationManager.IMPORTANCE_LOW)
        )
        // The foreground notification is posted before the server work begins, so the service is
        // already in the foreground while the port check and bind run off the main thread.
        startForeground(notificationId, notification(channelId))
        scope.launch {
            try {
                val port = configuredPort()
                McpPortGuard.requireAvailable(port)
                server = scope.embeddedServer(CIO, port, "0.0.0.0") {
                    EngineMcpServer.configure(this, this@BaseEngineMcpService, kind) { update(it, channelId) }
                }.start(false)
                update("${kind.title} MCP 启动: 0.0.0.0:$port", channelId)
            } catch (throwable: Throwable) {
                // A failed port check or server start becomes one status message built from the
                // port and the error, after which the service stops itself.
                update(McpPortGuard.failure("${kind.title} MCP", configuredPort(), throwable), channelId)
                stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action returns START_NOT_STICKY so the system will not recreate the service;
        // any other start returns START_STICKY, which lets a killed service be recreated and run
        // onCreate again.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Called when the app's task is removed from recents; the service stays only while the
        // config says to keep services alive.
        if (!R2AIConfig.shouldKeepServicesAlive()) stopSelf()
    }

    override fun onDestroy() {
        // Ktor stop with a one second grace period and a two second timeout, done before
        // cancelling scope so the server can shut down; the following broadcast reaches only this
        // app's package.
        server?.stop(1000, 2000)
        scope.cancel()
        sendBroadcast(Intent(stoppedAction).setPackage(packageName))
        super.onDestroy()
    }

    private fun fail(throwable: Throwable) {
        val channelId = "${kind.name}_MCP_CHANNEL"
        update(McpPortGuard.failure("${kind.title} MCP", configuredPort(), throwable), channelId)
        stopSelf()
    }

    /**
     * Called from whichever thread reports the status, including server callbacks, and re-posts
     * under the same id so the current notification is replaced.
     */
    private fun update(value: String, channelId: String) {
        status = value
        getSystemService(NotificationManager::class.java).notify(notificationId, notification(channelId))
        sendBroadcast(Intent(MainActivity.ACTION_LOG_EVENT).setPackage(packageName).putExtra("log_message", value))
    }

    private fun notification(channelId: String): Notification {
        // Both PendingIntents use notificationId as request code; FLAG_UPDATE_CURRENT refreshes an
        // existing one in place and FLAG_IMMUTABLE keeps receivers from altering it.
        val intent = PendingIntent.getActivity(this, notificationId, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, notificationId, Intent(this, javaClass).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle("${kind.title} MCP 运行中")
            .setContentText("127.0.0.1:${configuredPort()}/mcp · $status")
            .setContentIntent(intent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stop)
            .setOngoing(true)
            .build()
    }

    protected abstract fun configuredPort(): Int

    companion object {
        const val ACTION_STOP = "com.nexusbridge.app.ACTION_STOP_ENGINE_MCP"
    }
}
