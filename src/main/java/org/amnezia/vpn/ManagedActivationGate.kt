/*
 * Admits one managed ticket at a time and refuses it for good once it is cancelled; every method
 * is synchronized on the gate.
 */
package org.amnezia.vpn

/**
 * Fail-closed lifecycle for one managed artifact crossing the Binder boundary.
 */
class ManagedActivationGate {
    private val revoked = mutableSetOf<String>()
    private var current: String? = null

    @Synchronized
    fun begin(ticket: String): Boolean {
        // Revoked tickets are never removed, so once 1,024 have been cancelled, begin refuses
        // every ticket.
        if (ticket.isBlank() || ticket in revoked || revoked.size >= 1_024) return false
        // Beginning the ticket already in flight again succeeds; a different one fails until the
        // current one is cancelled.
        if (current != null && current != ticket) return false
        current = ticket
        return true
    }

    @Synchronized
    fun accepts(ticket: String): Boolean = current == ticket && ticket !in revoked

    @Synchronized
    fun cancel(ticket: String) {
        revoked += ticket
        if (current == ticket) current = null
    }

    /** Revokes the ticket in flight, if any. */
    @Synchronized
    fun invalidateAll() {
        val activeTicket = current
        if (activeTicket != null) cancel(activeTicket)
    }

    @Synchronized
    fun commit(ticket: String): Boolean = accepts(ticket)
}
