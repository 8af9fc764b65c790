/*
 * Reconnects the session's protocol with a fresh VPN builder; a null protocol skips this step.
 */
package org.amnezia.vpn

import kotlinx.coroutines.launch
import org.amnezia.vpn.AmneziaVpnService.ConnectionSession
import org.amnezia.vpn.protocol.wireguard.Wireguard

internal suspend fun AmneziaVpnService.reconnect(session: ConnectionSession) {
    session.protocol?.reconnectVpn(this.Builder(), reconnectCallback(this))
    (session.protocol as? Wireguard)?.let {
        // Launched rather than awaited, so reconnect returns before the health check and sending
        // start.
        mainScope.launch { reconnectAwgHealth(session, it) }
    }
}
