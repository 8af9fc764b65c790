/*
 * Identifies one tunnel activation; equality compares all five fields.
 */
package org.amnezia.vpn.protocol.wireguard

data class AwgHealthActivation(
    val handle: Int,
    val generation: Long,
    val contextId: String,
    val peerPublicKey: String,
    val endpoint: String,
)
