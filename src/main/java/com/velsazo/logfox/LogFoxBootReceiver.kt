/*
 * After boot completes, loads stored settings and starts the foreground service with its start
 * action if either start-on-boot or background logging is on.
 */
package com.velsazo.logfox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velsazo.service.R2ServiceForeground

class LogFoxBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        // init runs first so that getSettings below has a store to read.
        LogFoxStore.init(context)
        val settings = LogFoxStore.getSettings()
        if (!settings.startOnBoot && !settings.backgroundLogging) return

        val serviceIntent = Intent(context, R2ServiceForeground::class.java).apply {
            action = R2ServiceForeground.ACTION_START_LOGFOX
        }
        context.startForegroundService(serviceIntent)
    }
}
