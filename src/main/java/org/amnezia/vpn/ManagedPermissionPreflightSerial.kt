/*
 * Keeps one active preflight request and a FIFO queue of waiting ids, all behind the instance lock
 * so every method sees a consistent state. enqueue admits or queues a request, and owns and
 * markSystemResultOutstanding gate the platform call. consumeSystemResult, finish and cancel hand
 * the turn on through releaseActiveAndNext, whose returned id the caller must start.
 */
package org.amnezia.vpn

/**
 * Serializes the permission preflight: only one request is active at a time, later ones are queued,
 * and a cancelled active request keeps its turn while its system result is still outstanding.
 */
internal class ManagedPermissionPreflightSerial {
    /**
     * Current means the result belongs to a live request, Cancelled means the request was
     * cancelled while waiting and has now given up its turn, and Stale means there was no matching
     * outstanding result.
     */
    enum class ResultDisposition {
        Current,
        Cancelled,
        Stale,
    }

    data class Callback(
        val disposition: ResultDisposition,
        val nextRequestId: String? = null
    )

    private var activeRequestId: String? = null
    private var activeCancelled = false
    /**
     * Set only by markSystemResultOutstanding; while it is true, cancel leaves the active id in
     * place so the late result can still be matched.
     */
    private var systemResultOutstanding = false
    private val queuedRequestIds = ArrayDeque<String>()

    /**
     * Records a new preflight. Returns `true` only when the request becomes active immediately;
     * blank, duplicate and queued requests return `false`.
     */
    @Synchronized
    fun enqueue(requestId: String): Boolean {
        // An id that is already active or queued is rejected, so an id cannot be active and queued
        // at once.
        if (requestId.isBlank() ||
            requestId == activeRequestId ||
            queuedRequestIds.contains(requestId)
        ) {
            return false
        }
        return if (activeRequestId == null) {
            activeRequestId = requestId
            activeCancelled = false
            systemResultOutstanding = false
            true
        } else {
            queuedRequestIds.addLast(requestId)
            false
        }
    }

    @Synchronized
    fun owns(requestId: String): Boolean =
        activeRequestId == requestId && !activeCancelled

    /** Marks that the active, non-cancelled request is waiting for a system result. */
    @Synchronized
    fun markSystemResultOutstanding(requestId: String): Boolean {
        // A second mark before the first result is consumed returns false, so at most one system
        // result is awaited per active request.
        if (!owns(requestId) || systemResultOutstanding) return false
        systemResultOutstanding = true
        return true
    }

    /**
     * Returns the immediately admitted request. A cancelled active request keeps the admission turn
     * until its system result is consumed; queued requests are simply removed.
     */
    @Synchronized
    fun cancel(requestId: String): String? {
        if (queuedRequestIds.remove(requestId)) return null
        if (activeRequestId != requestId) return null
        activeCancelled = true
        // Example: A is active and marked and B is queued; cancel(A) returns null, and B waits
        // until consumeSystemResult(A) returns Cancelled with nextRequestId B.
        return if (systemResultOutstanding) null else releaseActiveAndNext()
    }

    @Synchronized
    fun consumeSystemResult(requestId: String): Callback {
        // A result is also stale when its request was never marked or its result was already
        // consumed.
        if (activeRequestId != requestId || !systemResultOutstanding) {
            return Callback(ResultDisposition.Stale)
        }
        systemResultOutstanding = false
        return if (activeCancelled) {
            Callback(ResultDisposition.Cancelled, releaseActiveAndNext())
        } else {
            Callback(ResultDisposition.Current)
        }
    }

    /** Releases only a matching non-cancelled active request. */
    @Synchronized
    fun finish(requestId: String): String? =
        if (activeRequestId == requestId && !activeCancelled) {
            releaseActiveAndNext()
        } else {
            null
        }

    /** Clears all state and returns the active and queued request ids. */
    @Synchronized
    fun abandonAll(): List<String> {
        val ids = buildList {
            activeRequestId?.let(::add)
            addAll(queuedRequestIds)
        }
        activeRequestId = null
        activeCancelled = false
        systemResultOutstanding = false
        queuedRequestIds.clear()
        return ids
    }

    /**
     * The newly active id starts uncancelled with no outstanding result, and nothing else
     * announces it, so the caller must begin that request.
     */
    private fun releaseActiveAndNext(): String? {
        activeRequestId = null
        activeCancelled = false
        systemResultOutstanding = false
        if (queuedRequestIds.isEmpty()) return null
        activeRequestId = queuedRequestIds.removeFirst()
        return activeRequestId
    }
}
