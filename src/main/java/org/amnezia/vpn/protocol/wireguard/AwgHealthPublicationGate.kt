/*
 * Holds the one current activation under the instance lock, so that health snapshots and
 * publications from older activations are turned away. activate replaces the activation and
 * invalidate clears it. accepts checks a health snapshot against every identifying field.
 * publishIfCurrent runs the caller's check and publish while it still holds the lock, so an
 * invalidate cannot run between them.
 */
package org.amnezia.vpn.protocol.wireguard

class AwgHealthPublicationGate {
    private var active: AwgHealthActivation? = null

    @Synchronized
    fun activate(activation: AwgHealthActivation) {
        active = activation
    }

    @Synchronized
    fun invalidate() {
        active = null
    }

    @Synchronized
    fun isCurrent(activation: AwgHealthActivation): Boolean = active == activation

    @Synchronized
    fun accepts(health: AwgTunnelHealth): Boolean {
        val current = active ?: return false
        // An empty context id rejects every snapshot, even if all the other fields match.
        return current.contextId.isNotEmpty() &&
            health.healthContextId == current.contextId &&
            health.generation == current.generation &&
            health.peerPublicKey.equals(current.peerPublicKey, ignoreCase = true) &&
            health.endpoint == current.endpoint
    }

    @Synchronized
    fun publishIfCurrent(
        activation: AwgHealthActivation,
        mayPublish: () -> Boolean,
        publish: () -> Unit,
    ): Boolean {
        if (active != activation || !mayPublish()) return false
        publish()
        return true
    }
}
