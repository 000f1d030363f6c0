/*
 * Hosts the Blutter profile of MCPServer as an embedded Ktor server on R2AIConfig.blutterMcpPort
 * inside a foreground service. onCreate loads config, creates the notification channel and posts
 * the foreground notification, then startKtorServer runs the runtime cleanup, the port check and
 * the server start on a background coroutine. Every status string, whether reported by the server
 * or built from a failure, passes through updateStatus into currentStatus, the notification and a
 * log broadcast. The stop action, a removed task or a start failure ends the service, and
 * onDestroy stops the server, cancels the scope and broadcasts ACTION_BLUTTER_MCP_STOPPED.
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
import com.velsazo.blutter.BlutterRuntime
import com.velsazo.mcp.MCPServer
import com.velsazo.mcp.MCPServerProfile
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

class BlutterMCPService : Service() {

    private var ktorServer: EmbeddedServer<*, *>? = null
    /**
     * Exceptions escaping coroutines launched here, such as one thrown inside the catch block of
     * startKtorServer, reach fail; SupervisorJob keeps the scope active after a child fails.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        fail(e)
    })
    /**
     * Status text appended to the notification; overwritten by every updateStatus call.
     */
    private var currentStatus = "待机中"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        R2AIConfig.init(this)
        createNotificationChannel()
        // The channel must exist before startForeground, since the notification is built on
        // CHANNEL_ID.
        startForeground(NOTIFICATION_ID, createNotification())
        startKtorServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Removes the ongoing notification before stopping and returns START_NOT_STICKY so the
            // system does not recreate the service; every other start returns START_STICKY.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!R2AIConfig.shouldKeepServicesAlive()) stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops Ktor with a one second grace period and a two second timeout, then cancels the
        // scope the server runs in.
        ktorServer?.stop(1000, 2000)
        serviceScope.cancel()
        sendBroadcast(Intent(ACTION_BLUTTER_MCP_STOPPED).setPackage(packageName))
    }

    private fun startKtorServer() {
        serviceScope.launch {
            try {
                // BlutterRuntime.cleanup runs first, on Dispatchers.Default, so it still runs when
                // the port check below then fails.
                BlutterRuntime.cleanup(this@BlutterMCPService)
                val port = R2AIConfig.blutterMcpPort
                McpPortGuard.requireAvailable(port)
                // The Android context is handed to MCPServer before configure is called for the
                // Blutter profile.
                MCPServer.setAndroidContext(this@BlutterMCPService)
                ktorServer = serviceScope.embeddedServer(CIO, port = port, host = "0.0.0.0") {
                    MCPServer.configure(this, MCPServerProfile.BLUTTER) { updateStatus(it) }
                }.start(wait = false)
                updateStatus("Blutter MCP 启动: 0.0.0.0:$port")
            } catch (throwable: Throwable) {
                // Any failure in cleanup, the port check or the start becomes one status message,
                // then the service stops itself.
                updateStatus(McpPortGuard.failure("Blutter MCP", R2AIConfig.blutterMcpPort, throwable))
                stopSelf()
            }
        }
    }

    private fun fail(throwable: Throwable) {
        updateStatus(McpPortGuard.failure("Blutter MCP", R2AIConfig.blutterMcpPort, throwable))
        stopSelf()
    }

    private fun updateStatus(status: String) {
        currentStatus = status
        // Re-posting under NOTIFICATION_ID replaces the existing notification with one showing the
        // new status.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, createNotification())
        sendBroadcast(Intent(MainActivity.ACTION_LOG_EVENT).apply {
            putExtra("log_message", status)
            setPackage(packageName)
        })
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Blutter MCP 服务", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Flutter libapp.so / Dart AOT 解析 MCP 服务"
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val port = R2AIConfig.blutterMcpPort
        val stopIntent = PendingIntent.getService(
            this,
            NOTIFICATION_ID,
            Intent(this, BlutterMCPService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code NOTIFICATION_ID + 1 keeps this PendingIntent apart from the stop intent;
        // FLAG_UPDATE_CURRENT refreshes an existing one in place.
        val openIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID + 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setOnlyAlertOnce keeps the repeated notify calls from updateStatus from sounding or
        // vibrating again after the first post.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("Blutter MCP 服务运行中")
            .setContentText("127.0.0.1:$port/mcp | $currentStatus")
            .setContentIntent(openIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stopIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "BLUTTER_MCP_CHANNEL"
        private const val NOTIFICATION_ID = 5053
        /**
         * Set on the notification's stop PendingIntent and checked in onStartCommand.
         */
        const val ACTION_STOP = "com.nexusbridge.app.ACTION_STOP_BLUTTER_MCP"
        /**
         * Broadcast from onDestroy, limited to this app's package.
         */
        const val ACTION_BLUTTER_MCP_STOPPED = "com.nexusbridge.app.ACTION_BLUTTER_MCP_STOPPED"
    }
}
