/*
 * Publishes the managed connection state as "off", "unknown" or "active" through a caller-supplied
 * reference, after cancelling and awaiting the given connection job. A session that is no longer
 * active leaves the reference untouched.
 */
package org.amnezia.vpn

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import org.amnezia.vpn.AmneziaVpnService.ConnectionSession
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.protocol.xray.Xray

internal suspend fun AmneziaVpnService.managedInspect(
    connectionToCancel: Job?,
    session: ConnectionSession,
    ownState: Ref.ObjectRef<String?>,
) {
    connectionToCancel?.cancelAndJoin()
    // Resets connectionJob only if it still holds the cancelled job, so a newer job stored
    // meanwhile survives.
    if (connectionJob == connectionToCancel) connectionJob = null
    if (!session.source.isCurrent(activeSession.source)) return
    val wireguard = session.protocol as? Wireguard
    ownState.element = when {
        session.protocol is Xray -> when {
            xrayInterfaceName() == null && activeControlIdentity.isBlank() -> "off"
            activeControlIdentity.isBlank() -> "unknown"
            else -> "active"
        }
        // Wireguard asks its backend directly; other protocols fall back to isUnknown().
        wireguard?.managedIsBackendOff() == true || wireguard == null && isUnknown() -> "off"
        activeControlIdentity.isBlank() -> "unknown"
        else -> "active"
    }
}
