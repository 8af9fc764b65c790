/*
 * Tracks pending request ids in a hash set behind the instance lock; reserve rejects blank ids and
 * ids that are already pending.
 */
package org.amnezia.vpn

/**
 * Set of pending permission request ids. A token is removed when its request is cancelled or
 * completed; abandonment returns and clears every pending token.
 */
internal class ManagedPermissionRequestTokens {
    private val pending = hashSetOf<String>()

    @Synchronized
    fun reserve(requestId: String): Boolean =
        requestId.isNotBlank() && pending.add(requestId)

    @Synchronized
    fun isCurrent(requestId: String): Boolean = requestId in pending

    @Synchronized
    fun cancel(requestId: String): Boolean = pending.remove(requestId)

    /**
     * cancel and complete both just remove the id and return false if it was not pending, so only
     * the first of the two reports success.
     */
    @Synchronized
    fun complete(requestId: String): Boolean = pending.remove(requestId)

    @Synchronized
    fun abandonAll(): List<String> {
        val ids = pending.toList()
        pending.clear()
        return ids
    }
}
