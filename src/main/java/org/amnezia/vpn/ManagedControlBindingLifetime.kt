/*
 * Decides, under the object's lock, whether a control binding may act on a managed session.
 * current is the session it may observe, pendingStops holds stop requests awaiting
 * acknowledgement, and unavailable keeps the last session that ended or lost its service so that a
 * late stop can still target it. acceptStatus filters status reports by ticket and context, and
 * the retain and unbind checks read the same state. destroy makes every later activation, retained
 * stop and status report fail.
 */
package org.amnezia.vpn

/**
 * Tracks the managed session that a control binding is allowed to observe and stop.
 */
class ManagedControlBindingLifetime {
    data class StatusIdentity(val ticket: String?, val context: String?)

    private data class Session(val ticket: String, val context: String)

    private var current: Session? = null
    /** Session that ended or lost its service; a pending stop may still target it. */
    private var unavailable: Session? = null
    /**
     * Keyed by request id; serviceLost clears the whole map, while stopAcknowledged removes only
     * its own entry.
     */
    private val pendingStops = mutableMapOf<String, Session>()
    private var destroyed = false

    @Synchronized
    fun activate(ticket: String, context: String): Boolean {
        if (destroyed || ticket.isBlank() || context.isBlank()) return false
        val session = Session(ticket, context)
        // Re-activating the same ticket and context succeeds; any other pair is refused while one
        // session is current.
        if (current != null && current != session) return false
        current = session; return true
    }

    @Synchronized
    fun failStart(ticket: String, context: String) {
        if (current == Session(ticket, context)) current = null
    }

    @Synchronized
    fun retainForStop(requestId: String, context: String, ticket: String): Boolean {
        if (destroyed || requestId.isBlank() || context.isBlank() || ticket.isBlank()) return false
        // A ticket of the form recovery:<context> stops whatever runs in that context, so it skips
        // the check against current and unavailable.
        val isInitialStop = ticket == "recovery:$context"
        val session = Session(ticket, context)
        if (!isInitialStop && current != session && unavailable != session) return false
        val existing = pendingStops[requestId]
        // Retaining the same request id twice succeeds only for the same session.
        if (existing != null && existing != session) return false
        pendingStops[requestId] = session
        return true
    }

    @Synchronized
    fun stopAcknowledged(
        requestId: String,
        context: String,
        stopped: Boolean,
    ): Boolean {
        val session = pendingStops[requestId] ?: return false
        if (session.context != context) return false
        // The entry is dropped even when stopped is false; only a true stop clears a session. For
        // example, retainForStop("r1", "c1", "recovery:c1") followed by stopAcknowledged("r1",
        // "c1", true) clears current and unavailable for c1, whatever their ticket.
        pendingStops.remove(requestId)
        val isInitialStop = session.ticket == "recovery:$context"
        if (stopped && current?.context == context &&
            (isInitialStop || current?.ticket == session.ticket)
        ) current = null
        if (stopped && unavailable?.context == context &&
            (isInitialStop || unavailable?.ticket == session.ticket)
        ) unavailable = null
        return true
    }

    @Synchronized
    fun deny(ticket: String, context: String) {
        if (current == Session(ticket, context)) current = null
    }

    @Synchronized
    fun acceptStatus(ticket: String?, context: String?, disconnected: Boolean): Boolean {
        if (destroyed) return false
        if (current != null) {
            return if (ticket == current!!.ticket && context == current!!.context) {
                if (disconnected) sessionEnded()
                true
            } else false
        }
        // With no current session, a status is accepted if it matches the identity of a pending
        // stop.
        val pending = pendingStops.values.firstOrNull {
            it.ticket == ticket && it.context == context
        }
        if (pending != null) {
            if (disconnected) sessionEnded()
            return true
        }
        // An empty identity is accepted only when no stop is pending.
        return ticket.isNullOrBlank() && context.isNullOrBlank() && pendingStops.isEmpty()
    }

    @Synchronized
    fun shouldRetainBinding(): Boolean = !destroyed && (current != null || pendingStops.isNotEmpty())

    @Synchronized
    fun acceptsCallbacks(): Boolean = !destroyed

    @Synchronized
    fun shouldBindOnStart(alreadyBound: Boolean, serviceRunning: Boolean): Boolean =
        !destroyed && !alreadyBound && (shouldRetainBinding() || serviceRunning)

    /**
     * A UI-only stop may unbind only when no active session or pending stop still needs the binding.
     */
    @Synchronized
    fun shouldUnbindForUiStop(): Boolean = !shouldRetainBinding()

    @Synchronized
    fun serviceLost() {
        current?.let { unavailable = it }
        current = null
        pendingStops.clear()
    }

    @Synchronized
    fun sessionEnded() {
        current?.let { unavailable = it }
        current = null
    }

    @Synchronized
    fun destroy() {
        serviceLost()
        unavailable = null
        destroyed = true
    }
}
