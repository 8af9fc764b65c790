/*
 * The protocol base types: the tunnel states, the status and traffic figures that travel in
 * message bundles, and the Protocol that a service brings up through a VpnService.Builder.
 */
package org.amnezia.vpn.protocol

import android.net.VpnService
import android.os.Bundle
import org.json.JSONObject

enum class ProtocolState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    UNKNOWN,
}

data class Status(val state: ProtocolState)

data class Statistics(val rxBytes: Long, val txBytes: Long)

private const val STATE = "STATE"
private const val RX_BYTES = "RX_BYTES"
private const val TX_BYTES = "TX_BYTES"

fun Bundle.putStatus(status: Status) = putString(STATE, status.state.name)

fun Bundle.getStatus(): Status? =
    getString(STATE)?.let { name -> ProtocolState.entries.firstOrNull { it.name == name } }?.let(::Status)

fun Bundle.putStatistics(statistics: Statistics) {
    putLong(RX_BYTES, statistics.rxBytes)
    putLong(TX_BYTES, statistics.txBytes)
}

fun Bundle.getStatistics(): Statistics? =
    if (containsKey(RX_BYTES) && containsKey(TX_BYTES)) Statistics(getLong(RX_BYTES), getLong(TX_BYTES)) else null

/**
 * A tunnel protocol. startVpn and stopVpn block and throw with a message when the tunnel cannot be
 * brought up; reconnectVpn stops the tunnel, brings it up again through a fresh builder with the
 * config it started with, and reports through the callback (null on success).
 */
abstract class Protocol {
    abstract fun startVpn(config: JSONObject, vpnBuilder: VpnService.Builder, protect: (Int) -> Boolean)

    abstract fun stopVpn()

    /** Brings the stopped tunnel up again with the config that startVpn was given. */
    protected abstract fun restartVpn(vpnBuilder: VpnService.Builder)

    @Synchronized
    fun reconnectVpn(vpnBuilder: VpnService.Builder, callback: (Throwable?) -> Unit) {
        callback(runCatching { stopVpn(); restartVpn(vpnBuilder) }.exceptionOrNull())
    }

    abstract val statistics: Statistics
}
