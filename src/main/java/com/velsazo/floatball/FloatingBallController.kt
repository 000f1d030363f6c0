/*
 * Controls the overlay floating ball and the app's analysis services from one stateless object.
 * The ball's on/off flag lives in R2AIConfig, and sync, enable and disable keep that flag and
 * FloatingBallService in step. snapshot and toggle call R2AIConfig.init before reading config. In
 * aggregate mode they treat every service but R2 as served through R2. Running state comes from
 * ActivityManager's running-service list, matched by class name, except eDBG, whose state
 * ShellUtils reports. toggle and stopAll return short status strings for display, and exitApp ends
 * with killing the process.
 */
package com.velsazo.floatball

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import com.velsazo.ShellUtils
import com.velsazo.mcp.R2AIConfig
import com.velsazo.service.BlutterMCPService
import com.velsazo.service.EBPFDexMCPService
import com.velsazo.service.LogFoxMCPService
import com.velsazo.service.R2ServiceForeground
import com.velsazo.service.UnidbgMcpService
import kotlin.system.exitProcess

object FloatingBallController {

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun overlayPermissionIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun isServiceRunning(context: Context): Boolean =
        isClassRunning(context, FloatingBallService::class.java)

    /**
     * Calls init first so the saved flag is current. The ball is shown only when the flag is on
     * and overlay permission is granted; otherwise it is stopped, so a revoked permission hides
     * the ball on the next sync.
     */
    fun sync(context: Context) {
        R2AIConfig.init(context)
        if (R2AIConfig.isFloatingBallEnabled && canDrawOverlays(context)) start(context) else stop(context)
    }

    fun start(context: Context) {
        val appContext = context.applicationContext
        appContext.startForegroundService(
            Intent(appContext, FloatingBallService::class.java)
                .setAction(FloatingBallService.ACTION_FLOAT_SHOW)
        )
    }

    /**
     * Delivers the hide action to the service before asking for it to be stopped, so the service
     * is sent the hide request ahead of the stop.
     */
    fun stop(context: Context) {
        val appContext = context.applicationContext
        appContext.startService(
            Intent(appContext, FloatingBallService::class.java)
                .setAction(FloatingBallService.ACTION_FLOAT_HIDE)
        )
        appContext.stopService(Intent(appContext, FloatingBallService::class.java))
    }

    /**
     * Returns false without changing the saved flag when overlay permission is missing, so callers
     * can send the user to overlayPermissionIntent first.
     */
    fun enable(context: Context): Boolean {
        if (!canDrawOverlays(context)) return false
        R2AIConfig.isFloatingBallEnabled = true
        start(context)
        return true
    }

    fun disable(context: Context) {
        R2AIConfig.isFloatingBallEnabled = false
        stop(context)
    }

    /**
     * Builds one row per service in a fixed order. The fifth argument is true only for eDBG and
     * eBPF, the two that toggle gates on root access. The sixth mirrors the aggregate flag for
     * every row except R2, where it is always false.
     */
    fun snapshot(context: Context): List<FloatServiceState> {
        R2AIConfig.init(context)
        val aggregate = R2AIConfig.isAggregateMcpEnabled
        // R2 counts as running only if its service is listed and the server itself reports
        // running, so a live service with a stopped server shows as off.
        return listOf(
            FloatServiceState(
                "r2",
                "R2",
                if (aggregate) "聚合入口" else "分析核心",
                isClassRunning(context, R2ServiceForeground::class.java) && R2ServiceForeground.isR2ServerRunning(),
                false,
                false
            ),
            FloatServiceState("unidbg", "unidbg", if (aggregate) "由 R2 提供" else "仿真", isClassRunning(context, UnidbgMcpService::class.java), false, aggregate),
            FloatServiceState("logfox", "LogFox", if (aggregate) "由 R2 提供" else "日志", isClassRunning(context, LogFoxMCPService::class.java), false, aggregate),
            FloatServiceState("blutter", "Blutter", if (aggregate) "由 R2 提供" else "Flutter", isClassRunning(context, BlutterMCPService::class.java), false, aggregate),
            FloatServiceState("edbg", "eDBG", if (aggregate) "由 R2 提供" else "Root", ShellUtils.EDBG.isRunning(), true, aggregate),
            FloatServiceState("ebpf", "eBPF", if (aggregate) "由 R2 提供" else "DEX", isClassRunning(context, EBPFDexMCPService::class.java), true, aggregate)
        )
    }

    fun toggle(context: Context, key: String): String {
        R2AIConfig.init(context)
        val appContext = context.applicationContext
        // In aggregate mode any key other than "r2" returns a message without starting or stopping
        // anything.
        if (R2AIConfig.isAggregateMcpEnabled && key != "r2") return "聚合模式请只操作 R2"
        return when (key) {
            "r2" -> {
                // R2 is stopped by sending ACTION_STOP to the service rather than by stopService.
                // It is started as a foreground service with ACTION_START_R2.
                if (isClassRunning(appContext, R2ServiceForeground::class.java) && R2ServiceForeground.isR2ServerRunning()) {
                    appContext.startService(Intent(appContext, R2ServiceForeground::class.java).setAction(R2ServiceForeground.ACTION_STOP))
                    "R2 已停止"
                } else {
                    startFg(
                        appContext,
                        Intent(appContext, R2ServiceForeground::class.java)
                            .setAction(R2ServiceForeground.ACTION_START_R2)
                    )
                    "R2 已启动"
                }
            }
            "unidbg" -> toggleService(appContext, UnidbgMcpService::class.java, "unidbg")
            "logfox" -> toggleService(appContext, LogFoxMCPService::class.java, "LogFox")
            "blutter" -> toggleService(appContext, BlutterMCPService::class.java, "Blutter")
            "edbg" -> {
                if (!ShellUtils.hasRootAccess()) "需要 Root" else {
                    if (ShellUtils.EDBG.isRunning()) {
                        // Reports success if stop returns true or eDBG is no longer running
                        // afterwards, so a false return with eDBG gone still counts as stopped.
                        if (ShellUtils.EDBG.stop(appContext) || !ShellUtils.EDBG.isRunning()) "eDBG 已停止" else "eDBG 停止失败"
                    } else {
                        // On failure the last error is shown, with a fallback text when it is
                        // blank.
                        if (ShellUtils.EDBG.start(appContext)) {
                            "eDBG 已启动"
                        } else {
                            "eDBG 启动失败: ${ShellUtils.EDBG.lastError().ifBlank { "未知错误" }}"
                        }
                    }
                }
            }
            "ebpf" -> {
                // The root check runs before toggling either way, so without root eBPF can be
                // neither started nor stopped here.
                if (!ShellUtils.hasRootAccess()) "需要 Root" else toggleService(appContext, EBPFDexMCPService::class.java, "eBPF")
            }
            else -> "未知服务"
        }
    }

    /**
     * R2 is stopped through its ACTION_STOP intent and the others through stopService. eDBG's stop
     * result is ignored and the same message is returned regardless.
     */
    fun stopAll(context: Context): String {
        val appContext = context.applicationContext
        appContext.startService(Intent(appContext, R2ServiceForeground::class.java).setAction(R2ServiceForeground.ACTION_STOP))
        appContext.stopService(Intent(appContext, UnidbgMcpService::class.java))
        appContext.stopService(Intent(appContext, LogFoxMCPService::class.java))
        appContext.stopService(Intent(appContext, BlutterMCPService::class.java))
        appContext.stopService(Intent(appContext, EBPFDexMCPService::class.java))
        ShellUtils.EDBG.stop(appContext)
        return "已停止全部服务"
    }

    fun exitApp(context: Context) {
        val appContext = context.applicationContext
        // Each shutdown step is best-effort; failures are ignored before the process is killed.
        runCatching { stopAll(appContext) }
        runCatching {
            R2AIConfig.isFloatingBallEnabled = false
            stop(appContext)
        }
        runCatching {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Each task is finished inside its own runCatching, so one failure does not skip the
            // remaining tasks.
            activityManager.appTasks?.forEach { task ->
                runCatching { task.finishAndRemoveTask() }
            }
        }
        // Kills the process directly, and exitProcess follows in case execution continues.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * Decides only from the running-service list, and always requests a start as a foreground
     * service.
     */
    private fun toggleService(context: Context, cls: Class<*>, label: String): String {
        return if (isClassRunning(context, cls)) {
            context.stopService(Intent(context, cls))
            "$label 已停止"
        } else {
            startFg(context, Intent(context, cls))
            "$label 已启动"
        }
    }

    private fun startFg(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    /**
     * Compares fully qualified class names against every entry returned. An empty list makes every
     * check false.
     */
    private fun isClassRunning(context: Context, cls: Class<*>): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.getRunningServices(Int.MAX_VALUE).any { it.service.className == cls.name }
    }
}
