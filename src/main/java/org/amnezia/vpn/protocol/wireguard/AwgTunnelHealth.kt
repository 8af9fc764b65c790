/*
 * Health snapshot of the current tunnel, tagged with the generation, context and peer that the
 * publication gate compares before accepting it. It is serialized to a flat JSON object.
 */
package org.amnezia.vpn.protocol.wireguard

import org.json.JSONObject

data class AwgTunnelHealth(
    val generation: Long,
    val healthContextId: String,
    val peerPublicKey: String,
    val endpoint: String,
    val localAddress: String,
    val interfaceName: String,
    val latestHandshakeEpochMs: Long,
    val rxTotal: Long,
    val txTotal: Long,
    val valid: Boolean,
) {
    /**
     * Long fields are written as decimal strings rather than JSON numbers, so generation 7 becomes
     * "7". Readers must parse them back from text.
     */
    fun toJsonString(): String = JSONObject()
        .put("generation", generation.toString())
        .put("healthContextId", healthContextId)
        .put("peerPublicKey", peerPublicKey)
        .put("endpoint", endpoint)
        .put("localAddress", localAddress)
        .put("interfaceName", interfaceName)
        .put("latestHandshakeEpochMs", latestHandshakeEpochMs.toString())
        .put("rxTotal", rxTotal.toString())
        .put("txTotal", txTotal.toString())
        .put("valid", valid)
        .toString()
}
