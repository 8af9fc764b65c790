/*
 * Reads statistics for one peer from a key=value status dump and finds the interface that carries
 * the configured IPv4 address. The parser rejects the whole result when any line, timestamp or
 * counter is malformed. The interface matcher needs exactly one matching candidate.
 */
package org.amnezia.vpn.protocol.wireguard

import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

private const val TAG = "Wireguard"
private const val STATUS_POLL_TIMEOUT_MS = 1000L
private const val RETIRE_WAIT_MS = 2_000L

fun parseAwgPeerStats(
    response: String,
    expectedPublicKey: String,
    requireHandshake: Boolean,
): AwgPeerStats? {
    // Keys are lowercased on both sides, so hex keys match regardless of case.
    val expected = expectedPublicKey.lowercase(Locale.ROOT)
    var values: MutableMap<String, String>? = null
    for (rawLine in response.lineSequence()) {
        if (rawLine.isBlank()) continue
        val separator = rawLine.indexOf('=')
        // A non-blank line that has no '=', or starts with one, makes the whole response
        // unreadable and returns null.
        if (separator <= 0) return null
        val key = rawLine.substring(0, separator)
        val value = rawLine.substring(separator + 1)
        if (key == "public_key") {
            // Stop once the block of the expected peer has been read completely
            if (values != null && values["public_key"] == expected) break
            values = mutableMapOf("public_key" to value.lowercase(Locale.ROOT))
        } else {
            values?.put(key, value)
        }
    }
    val published = values ?: return null
    // If the expected peer never appeared, values still holds the last peer's block, and this
    // check rejects it.
    if (published["public_key"] != expected) return null
    val seconds = published["last_handshake_time_sec"]
    val nanoseconds = published["last_handshake_time_nsec"]
    val parsedSeconds = seconds?.toLongOrNull()
    val parsedNanoseconds = nanoseconds?.toLongOrNull()
    val handshake = if (
        seconds != null &&
        nanoseconds != null &&
        parsedSeconds != null &&
        parsedNanoseconds != null &&
        parsedSeconds >= 0 &&
        parsedNanoseconds in 0L..<1_000_000_000L &&
        parsedSeconds <= (Long.MAX_VALUE - parsedNanoseconds / 1_000_000L) / 1_000L
    ) {
        // For example, 12 seconds and 345678901 ns give 12345 ms. The sub-millisecond part is
        // truncated.
        parsedSeconds * 1_000L + parsedNanoseconds / 1_000_000L
    } else {
        null
    }
    if (requireHandshake && handshake == null) return null
    // A missing or negative byte counter rejects the peer, even when it has a valid handshake.
    val rx = published["rx_bytes"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
    val tx = published["tx_bytes"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
    return AwgPeerStats(
        publicKey = published["public_key"]!!,
        endpoint = published["endpoint"],
        handshakeEpochMs = handshake,
        rxBytes = rx,
        txBytes = tx,
    )
}

fun matchVpnInterfaceMetadata(
    configuredIpv4: InetAddress,
    candidates: List<Pair<String, List<InetAddress>>>,
): Pair<String, String>? {
    // An IPv6 configured address never matches.
    if (configuredIpv4 !is Inet4Address) return null
    val matches = candidates.filter { (name, addresses) ->
        name.isNotBlank() &&
            addresses.isNotEmpty() &&
            addresses.any { it == configuredIpv4 }
    }
    // Zero matching interfaces, or several, give null. The result pairs the address text with the
    // interface name.
    val match = matches.singleOrNull() ?: return null
    val address = configuredIpv4.hostAddress ?: return null
    return address to match.first
}
