/*
 * Runs after this app's own package is replaced, first dropping any stale pending update state. It
 * then restarts the tunnel mode that MayakResume still marks as fresh, as a foreground service
 * with a resume action. When no mode is fresh, or VPN consent is missing, it logs the reason and
 * may post a reconnect notice instead.
 */
package org.amnezia.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import org.amnezia.vpn.util.Log

class MayakUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        runCatching { MayakUpdateInstaller.dropStalePending(context) }

        val now = System.currentTimeMillis()
        // Modes are checked in list order, so when both are fresh "awg" wins.
        val mode = listOf("awg", "xray").firstOrNull { MayakResume.isFresh(context, it, now) }
        if (mode == null) {
            // A failing check counts as not running, so no reconnect notice is posted.
            val xrayWasRunning = runCatching { MayakLaunch.isManagedXrayActive(context) }.getOrDefault(false)
            Log.i("MayakResume", "MayakNet event=update_resume skipped=not_running xray=${if (xrayWasRunning) 1 else 0}")
            if (xrayWasRunning) MayakUpdateInstaller.notifyReconnect(context)
            return
        }

        // A non-null prepare result means VPN consent is not granted; an exception is treated the
        // same way through getOrDefault(true).
        if (runCatching { VpnService.prepare(context) != null }.getOrDefault(true)) {
            Log.i("MayakResume", "MayakNet event=update_resume skipped=no_permission")
            // The record for this mode is cleared before the reconnect notice is posted.
            MayakResume.clear(context, mode)
            MayakUpdateInstaller.notifyReconnect(context)
            return
        }

        val cls = if (mode == "xray") XrayService::class.java else AwgService::class.java
        Log.i("MayakResume", "MayakNet event=update_resume start=$mode")
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, cls).setAction(MayakResume.ACTION_RESUME_AFTER_UPDATE),
            )
        }.onFailure { Log.e("MayakResume", "MayakNet event=update_resume failed") }
    }
}
