/*
 * Holds a state flow together with a status identity that is fixed at construction.
 */
package org.amnezia.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import org.amnezia.vpn.ManagedControlBindingLifetime.StatusIdentity

/**
 * Mutable protocol-state cell. Callers compare cells by identity to tell whether a callback still
 * belongs to the current state.
 */
internal class ManagedProtocolState<S>(
    ticket: String,
    context: String,
    initialState: S
) {
    val state: MutableStateFlow<S> = MutableStateFlow(initialState)

    /** Ticket and context for status reporting; both are null when either value is blank. */
    val identity: StatusIdentity =
        if (ticket.isBlank() || context.isBlank()) {
            StatusIdentity(ticket = null, context = null)
        } else {
            StatusIdentity(ticket = ticket, context = context)
        }

    /**
     * This uses reference equality rather than equals, so two cells with the same ticket, context
     * and state still count as different.
     */
    fun isCurrent(current: ManagedProtocolState<S>): Boolean = current === this
}
