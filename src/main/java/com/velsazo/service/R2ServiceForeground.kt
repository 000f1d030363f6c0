/*
 * Runs a foreground Android service that hosts an embedded Ktor CIO server set up by MCPServer
 * with the R2 profile, and can also start LogFox background capture. onCreate initializes the
 * config and engine singletons, then enters the foreground with a status notification.
 * onStartCommand then dispatches on the intent action. Status text from the server callback, and
 * every failure, flows through updateStatus, which refreshes the notification and broadcasts the
 * text to MainActivity. Errors thrown or left uncaught in serviceScope go to fail, which clears
 * the running flag and stops the service; onDestroy then stops the server and broadcasts the
 * stopped action.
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
import com.velsazo.engines.EngineRuntime
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxStore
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

/** The R2 MCP service (system tools; every group in aggregate mode), and background LogFox capture. */
class R2ServiceForeground : Service() {
    companion object {
        const val ACTION_START_R2 = "com.nexusbridge.app.ACTION_START_R2"
        const val ACTION_STOP = "com.nexusbridge.app.ACTION_STOP"
        const val ACTION_START_LOGFOX = "com.nexusbridge.app.ACTION_START_LOGFOX"
        const val ACTION_R2_STOPPED = "com.nexusbridge.app.ACTION_R2_MCP_STOPPED"
        private const val NOTIFICATION_ID = 5050
        private const val CHANNEL_ID = "R2_MCP_CHANNEL"
        @Volatile private var serverRunning = false
        fun isR2ServerRunning(): Boolean = serverRunning
    }
    private var ktorServer: EmbeddedServer<*, *>? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the handler routes
     * uncaught errors from launched coroutines to fail.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, error -> fail(error) })
    private var currentStatus = "待机中"

    /**
     * The singletons are initialized before createNotification because the notification text reads
     * R2AIConfig.r2McpPort. startForeground is called here so a start made with
     * startForegroundService is met promptly.
     */
    override fun onCreate() { super.onCreate(); R2AIConfig.init(this); LogFoxStore.init(this); LogFoxManager.init(this); EngineRuntime.init(this); createNotificationChannel(); startForeground(NOTIFICATION_ID, createNotification()) }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which the system sends when it restarts a START_STICKY service, and
        // ACTION_START_R2 both fall to the else branch, which starts the server only if none
        // exists yet.
        when (intent?.action) {
            // START_NOT_STICKY so the system does not recreate the service after an explicit stop.
            ACTION_STOP -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
            ACTION_START_LOGFOX -> serviceScope.launch { LogFoxManager.start(this@R2ServiceForeground); updateStatus("LogFox 后台采集已启动") }
            else -> if (ktorServer == null) startKtorServer()
        }
        return START_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onTaskRemoved(rootIntent: Intent?) { if (!R2AIConfig.shouldKeepServicesAlive()) stopSelf() }
    /**
     * stop(1000, 2000) gives Ktor a grace period and a hard timeout in milliseconds, and
     * setPackage limits the stopped broadcast to this app.
     */
    override fun onDestroy() { super.onDestroy(); serverRunning = false; ktorServer?.stop(1000, 2000); serviceScope.cancel(); sendBroadcast(Intent(ACTION_R2_STOPPED).setPackage(packageName)) }

    private fun startKtorServer() { serviceScope.launch { try {
        val port = R2AIConfig.r2McpPort
        McpPortGuard.requireAvailable(port)
        MCPServer.setAndroidContext(this@R2ServiceForeground)
        ktorServer = serviceScope.embeddedServer(CIO, port, "0.0.0.0") { MCPServer.configure(this, MCPServerProfile.R2) { updateStatus(it) } }.start(false)
        serverRunning = true
        updateStatus("✅ R2 MCP 启动: 0.0.0.0:$port")
    } catch (error: Throwable) { fail(error) } } }
    /**
     * stopSelf leads to onDestroy, which stops the server and sends ACTION_R2_STOPPED.
     */
    private fun fail(error: Throwable) { serverRunning = false; updateStatus(McpPortGuard.failure("R2 MCP", R2AIConfig.r2McpPort, error)); stopSelf() }

    /**
     * Reposting under the same NOTIFICATION_ID replaces the existing notification. The message
     * also goes to MainActivity as the log_message extra, limited to this package.
     */
    private fun updateStatus(msg: String) { currentStatus = msg; getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, createNotification()); sendBroadcast(Intent(MainActivity.ACTION_LOG_EVENT).putExtra("log_message", msg).setPackage(packageName)) }
    private fun createNotificationChannel() { getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL_ID, "R2 MCP 服务", NotificationManager.IMPORTANCE_LOW)) }
    private fun createNotification(): Notification {
        // Separate request codes keep the stop and open PendingIntents apart, and FLAG_IMMUTABLE
        // is required on newer Android targets.
        val stop = PendingIntent.getService(this, NOTIFICATION_ID, Intent(this, R2ServiceForeground::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(this, NOTIFICATION_ID + 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // setOnlyAlertOnce stops each status update from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_menu_upload).setContentTitle("R2 MCP 服务运行中")
            .setContentText("127.0.0.1:${R2AIConfig.r2McpPort}/mcp | $currentStatus").setContentIntent(open)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stop).setOnlyAlertOnce(true).setOngoing(true).build()
    }
}
