/*
 * Runs a managed WireGuard recovery on the IO dispatcher, then returns to mainScope to judge and
 * report the outcome. The result is logged with the time elapsed since startedAt and handed to
 * done, which always runs on mainScope, once per call.
 */
package org.amnezia.vpn

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.util.Log

fun AmneziaVpnService.replaceManagedBackend(
    protocol: Wireguard,
    tunnelId: String,
    session: AmneziaVpnService.ConnectionSession,
    origin: String,
    startedAt: Long,
    done: (Boolean) -> Unit
) {
    mainScope.launch(Dispatchers.IO) {
        val recovered = protocol.managedRecover(Builder(), ::protect, tunnelId)
        // The result only counts if the session and control identity are still the active ones
        mainScope.launch {
            val stillCurrent = session.source.isCurrent(activeSession.source) &&
                tunnelId == activeControlIdentity
            // done receives false when recovery failed, and also when another session or control
            // identity replaced this one meanwhile, even if recovery itself succeeded.
            val applied = recovered && stillCurrent
            Log.i(
                "AmneziaVpnService",
                "MayakNet event=${if (applied) "recover_applied" else "recover_failed"} origin=$origin " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}"
            )
            done(applied)
        }
    }
}
