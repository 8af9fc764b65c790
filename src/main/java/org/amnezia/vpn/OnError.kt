/*
 * Forwards an error message to every client messenger as an ERROR event, but only while the given
 * session is still the active one. The event may also carry the managed ticket and health context
 * from the session identity; putStatusIdentity attaches them to any service event.
 */
package org.amnezia.vpn

import android.os.Bundle
import org.amnezia.vpn.AmneziaVpnService.ConnectionSession
import org.amnezia.vpn.ManagedControlBindingLifetime.StatusIdentity

internal suspend fun AmneziaVpnService.onError(session: ConnectionSession, msg: String) {
    if (!session.source.isCurrent(activeSession.source)) return
    clientMessengers.send {
        packToMessage(ServiceEvent.ERROR) {
            putString(MSG_ERROR, msg)
            putStatusIdentity(session.source.identity)
        }
    }
}

internal fun Bundle.putStatusIdentity(identity: StatusIdentity) {
    // Attach the managed status identity only when it is complete
    if (identity.ticket != null && identity.context != null) {
        putString(MSG_MANAGED_TICKET, identity.ticket)
        putString(MSG_HEALTH_CONTEXT_ID, identity.context)
    }
}
