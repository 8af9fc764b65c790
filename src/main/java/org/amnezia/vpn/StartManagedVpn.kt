/*
 * Runs a managed start through the permission checks and checks the ticket again after each
 * asynchronous step.
 */
package org.amnezia.vpn

/**
 * Starts the VPN for a managed start ticket once the VPN and notification permissions are granted.
 */
internal fun AmneziaActivity.startManagedVpn(ticket: String, vpnConfig: String) {
    if (!managedStarts.accepts(ticket) || isFinishing || isDestroyed) return
    // A denied VPN permission cancels the ticket.
    checkVpnPermission(
        { managedStarts.cancel(ticket) },
    ) {
        if (!managedStarts.accepts(ticket)) return@checkVpnPermission
        checkNotificationPermission {
            // The VPN starts only when commit returns true.
            if (managedStarts.commit(ticket)) startVpn(vpnConfig)
        }
    }
}
