/*
 * Runs as a foreground service that shows a draggable Compose view over other apps. It acts as its
 * own lifecycle and saved-state owner, because a ComposeView added through WindowManager has no
 * activity to provide them. The lifecycle is moved by hand: CREATED on creation, RESUMED when the
 * view is added, back to CREATED when the view is removed, and DESTROYED at the end. A start
 * intent either shows the ball, if overlay permission is granted, or removes it and stops the
 * service. The ball's position is read from and saved to R2AIConfig, and all service toggles go
 * through FloatingBallController.
 */
package com.velsazo.floatball

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.velsazo.MainActivity
import com.velsazo.mcp.R2AIConfig
import com.velsazo.ui.theme.NexusTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The overlay ball: drag to move (position saved), tap to open the panel of service toggles. */
class FloatingBallService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry
    private var view: ComposeView? = null
    /**
     * params is set only in showBall. moveBy and the drag-end handler use it, and both can only be
     * reached from the view that showBall creates.
     */
    private lateinit var params: WindowManager.LayoutParams
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }

    override fun onCreate() {
        super.onCreate()
        R2AIConfig.init(this)
        // This runs while the lifecycle is still INITIALIZED, before the move to CREATED on the
        // next line.
        savedState.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        // The service goes foreground at creation, so it holds its notification whether or not the
        // ball is visible.
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A hide request removes the view and stops the service. The result is not sticky, so the
        // system does not restart the service for it.
        if (intent?.action == ACTION_FLOAT_HIDE) { removeBall(); stopSelf(); return START_NOT_STICKY }
        // Without overlay permission nothing is shown, but the service keeps running in the
        // foreground and stays sticky.
        if (FloatingBallController.canDrawOverlays(this)) showBall()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        removeBall()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "悬浮球", NotificationManager.IMPORTANCE_MIN))
        return NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle("Nexus 悬浮球运行中").setContentText("服务后台保活").setOngoing(true).build()
    }

    private fun showBall() {
        // Prevents a second view from being added on repeated start commands.
        if (view != null) return
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // A negative saved value means no position was saved, which gives x 0 and y 400,
            // measured from the top-left corner.
            x = R2AIConfig.floatingBallX.takeIf { it >= 0 } ?: 0
            y = R2AIConfig.floatingBallY.takeIf { it >= 0 } ?: 400
        }
        view = ComposeView(this).apply {
            // setContent needs a lifecycle owner and a saved-state owner in the view tree once the
            // view is attached, and the service provides both itself.
            setViewTreeLifecycleOwner(this@FloatingBallService)
            setViewTreeSavedStateRegistryOwner(this@FloatingBallService)
            setContent { NexusTheme(dark = R2AIConfig.themeMode == R2AIConfig.THEME_DARK) { Ball() } }
        }
        // The lifecycle is moved to RESUMED before addView, so composition is active when the view
        // attaches.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        // If the window manager refuses the view, view is reset to null, so a later start command
        // can try again.
        runCatching { windowManager.addView(view, params) }.onFailure { view = null }
    }

    private fun removeBall() {
        view?.let { runCatching { windowManager.removeView(it) } }
        view = null
        // The state drops back to CREATED only if it had reached STARTED, so repeated calls, or a
        // ball that was never shown, leave the state unchanged.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    private fun moveBy(dx: Float, dy: Float) {
        // Each axis is clamped at 0; for example, x 10 dragged by -25 ends at 0. Nothing limits
        // movement to the right or bottom.
        params.x = (params.x + dx.toInt()).coerceAtLeast(0); params.y = (params.y + dy.toInt()).coerceAtLeast(0)
        view?.let { runCatching { windowManager.updateViewLayout(it, params) } }
    }

    private fun say(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    @Composable
    private fun Ball() {
        // The panel's state lives in this view's composition and is lost when the view is removed.
        var expanded by remember { mutableStateOf(false) }
        var services by remember { mutableStateOf(emptyList<FloatServiceState>()) }
        var tick by remember { mutableStateOf(0) }
        // This effect restarts whenever expanded or tick changes. While the panel is open, it
        // refreshes the snapshot every 1.5 s on the IO dispatcher, and a failing snapshot shows as
        // an empty list. Collapsing the panel ends the loop but keeps the last list.
        LaunchedEffect(expanded, tick) {
            while (expanded) {
                services = withContext(Dispatchers.IO) { runCatching { FloatingBallController.snapshot(this@FloatingBallService) }.getOrDefault(emptyList()) }
                delay(1500)
            }
        }
        Column(horizontalAlignment = Alignment.Start) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(Color.Black)
                    .pointerInput(Unit) { detectDragGestures(onDragEnd = { R2AIConfig.setFloatingBallPosition(params.x, params.y) }) { change, drag -> change.consume(); moveBy(drag.x, drag.y) } }
                    .clickable { expanded = !expanded },
                contentAlignment = Alignment.Center,
            ) { Text("N", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
            if (expanded) Column(Modifier.width(220.dp).padding(top = 6.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(10.dp)) {
                services.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.title, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(s.subtitle, color = Color.Gray, fontSize = 11.sp)
                        }
                        // Aggregate-bound entries are shown but cannot be switched here. The
                        // toggle's returned text appears as a toast. Bumping tick restarts the
                        // poll, so the new state shows at once instead of after up to 1.5 s.
                        Switch(checked = s.running, enabled = !s.aggregateBound, onCheckedChange = { say(FloatingBallController.toggle(this@FloatingBallService, s.key)); tick++ })
                    }
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    IconChip(Color.Black, { say(FloatingBallController.stopAll(this@FloatingBallService)); tick++ }, stopAllIcon)
                    IconChip(Color(0xFFF0F0F0), {
                        // A service is not an activity, so starting one from here needs the
                        // new-task flag. The panel collapses afterwards.
                        startActivity(Intent(this@FloatingBallService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); expanded = false
                    }, openAppIcon)
                    IconChip(Color.Black, { FloatingBallController.exitApp(this@FloatingBallService) }, exitAppIcon)
                }
            }
        }
    }

    @Composable
    private fun IconChip(background: Color, onClick: () -> Unit, icon: @Composable () -> Unit) =
        Box(Modifier.size(32.dp).clip(CircleShape).background(background).clickable(onClick = onClick), contentAlignment = Alignment.Center) { icon() }

    companion object {
        /**
         * onStartCommand never checks this action; any action other than hide shows the ball.
         */
        const val ACTION_FLOAT_SHOW = "com.nexusbridge.app.ACTION_FLOAT_SHOW"
        const val ACTION_FLOAT_HIDE = "com.nexusbridge.app.ACTION_FLOAT_HIDE"
        private const val CHANNEL_ID = "FLOATING_BALL_CHANNEL"
        /**
         * A fixed id, so the foreground notification is a single entry that is never duplicated.
         */
        private const val NOTIFICATION_ID = 5090
    }
}
