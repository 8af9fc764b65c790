/*
 * Disconnects the service only when the revoked session is still the active one.
 */
package org.amnezia.vpn

import org.amnezia.vpn.AmneziaVpnService.ConnectionSession

internal suspend fun AmneziaVpnService.onRevoke(revokedSession: ConnectionSession) {
    if (revokedSession.source.isCurrent(activeSession.source)) disconnect()
}
