/*
 * Per-peer counters parsed from a status response. Any field the response lacked is null.
 */
package org.amnezia.vpn.protocol.wireguard

data class AwgPeerStats(
    val publicKey: String,
    val endpoint: String?,
    val handshakeEpochMs: Long?,
    val rxBytes: Long?,
    val txBytes: Long?,
) {
    /**
     * A zero timestamp means no handshake yet, just like a missing one.
     */
    val hasConfirmedHandshake: Boolean
        get() = handshakeEpochMs != null && handshakeEpochMs > 0L
}
