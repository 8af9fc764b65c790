/*
 * Restarts AWG health sending for a Wireguard protocol, skipped when the session is no longer
 * active.
 */
package org.amnezia.vpn

import org.amnezia.vpn.AmneziaVpnService.ConnectionSession
import org.amnezia.vpn.protocol.wireguard.Wireguard

internal suspend fun AmneziaVpnService.reconnectAwgHealth(session: ConnectionSession, protocol: Wireguard) {
    if (session.source.isCurrent(activeSession.source)) launchAwgHealthSending(protocol)
}
