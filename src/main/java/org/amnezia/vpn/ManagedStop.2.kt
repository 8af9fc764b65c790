/*
 * Stops the active managed connection and reports through a boolean reference whether it stopped.
 * The given connection job is cancelled first, then an earlier disconnection and a recovery job
 * are awaited, so the stop runs after them. Nothing happens if the session or the control identity
 * changed during those waits.
 */
package org.amnezia.vpn

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import org.amnezia.vpn.AmneziaVpnService.ConnectionSession
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.protocol.xray.Xray

internal suspend fun AmneziaVpnService.managedStop(
    connectionToCancel: Job?,
    previousDisconnection: Job?,
    recoveryToFinish: Job?,
    session: ConnectionSession,
    identity: String,
    stopped: Ref.BooleanRef,
) {
    connectionToCancel?.cancelAndJoin()
    if (connectionJob == connectionToCancel) connectionJob = null
    previousDisconnection?.join()
    recoveryToFinish?.join()
    if (!session.source.isCurrent(activeSession.source) || identity != activeControlIdentity) return
    when (val protocol = session.protocol) {
        is Wireguard -> stopped.element = protocol.managedStopAndConfirm()
        is Xray -> {
            protocol.stopVpn()
            // Poll until the Xray tunnel interface is gone
            while (xrayInterfaceName() != null) { delay(100) }
            MayakLaunch.markManagedXray(this, false)
            stopped.element = true
        }
        else -> stopped.element = false
    }
    // On success the state becomes DISCONNECTED and the identity and ticket are emptied, so later
    // stop calls for the old identity fail the check above.
    if (stopped.element) {
        session.source.state.value = ProtocolState.DISCONNECTED
        activeControlIdentity = ""
        activeManagedTicket = ""
    }
}
