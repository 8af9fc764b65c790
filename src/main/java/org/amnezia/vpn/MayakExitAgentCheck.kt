/*
 * Confirms that a responder reached only through the VPN network that owns the tunnel address
 * answers a fresh challenge. answers first picks that network and sends a raw HTTP/1.1 GET with a
 * random hex nonce over a socket bound to it. It reads until complete reports the body has arrived
 * or the buffer fills. It then accepts only a 200 reply whose JSON body echoes the nonce, and any
 * failure along the way yields false instead of an exception.
 */
package org.amnezia.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.amnezia.vpn.util.Prefs
import org.json.JSONObject

object MayakExitAgentCheck {
    private const val AGENT_HOST = "198.51.100.1"
    /** Setting that points the check at another agent address; AGENT_HOST when unset. */
    const val PREFS_AGENT_HOST = "MAYAK_EXIT_AGENT_HOST"
    private const val AGENT_PORT = 80
    private const val MAX_RESPONSE = 4096

    fun answers(context: Context, tunnelAddress: String, timeoutMs: Int): Boolean {
        val network = vpnNetwork(
            context = context,
            tunnelAddress = tunnelAddress,
        ) ?: return false
        val agentHost = Prefs.prefs.getString(PREFS_AGENT_HOST, null) ?: AGENT_HOST
        // The 16 random bytes become two lowercase hex digits each, giving a 32-character nonce,
        // so a replayed or cached reply cannot match.
        val nonce = ByteArray(16).also(SecureRandom()::nextBytes)
            .joinToString(separator = "") { "%02x".format(it) }
        return try {
            // A socket from the network's own factory binds its traffic to the VPN network instead
            // of the default route; use closes it on every path.
            network.socketFactory.createSocket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.connect(
                    InetSocketAddress(InetAddress.getByName(agentHost), AGENT_PORT),
                    timeoutMs,
                )
                socket.getOutputStream().write(
                    "GET /mayak-proof?n=$nonce HTTP/1.1\r\nHost: $agentHost\r\nConnection: close\r\nAccept-Encoding: identity\r\n\r\n"
                        .toByteArray(Charsets.US_ASCII),
                )
                val input = socket.getInputStream()
                val buffer = ByteArray(MAX_RESPONSE)
                var size = 0
                // Reading stops at end of stream, when complete sees the Content-Length satisfied,
                // or when MAX_RESPONSE bytes are buffered; a larger response is cut off, and its
                // JSON then fails to parse and lands in the catch.
                while (size < buffer.size) {
                    val read = input.read(buffer, size, buffer.size - size)
                    if (read < 0) break
                    size += read
                    if (complete(String(buffer, 0, size, Charsets.UTF_8))) {
                        break
                    }
                }
                val response = String(buffer, 0, size, Charsets.UTF_8)
                val bodyStart = response.indexOf("\r\n\r\n")
                // The body must be a JSON object with exactly three keys: v equal to 1, nonce
                // equal to the sent value, and a non-empty exit; any extra key makes length differ
                // from 3 and rejects it.
                bodyStart >= 0 &&
                    response.startsWith("HTTP/1.1 200") &&
                    JSONObject(response.substring(bodyStart + 4).trim()).let { proof ->
                        proof.length() == 3 &&
                            proof.optInt("v", 0) == 1 &&
                            proof.optString("nonce") == nonce &&
                            proof.optString("exit").isNotEmpty()
                    }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reports whether the text holds the headers plus a body of at least Content-Length bytes;
     * without the blank line, or without a parsable content-length header (matched
     * case-insensitively after skipping the status line), it returns false, so reading goes on
     * until end of stream or a full buffer.
     */
    private fun complete(response: String): Boolean {
        val headerEnd = response.indexOf("\r\n\r\n")
        if (headerEnd < 0) return false
        val contentLength = response.substring(0, headerEnd)
            .split("\r\n")
            .drop(1)
            .firstOrNull { it.substringBefore(':').trim().equals("content-length", true) }
            ?.substringAfter(':')
            ?.trim()
            ?.toIntOrNull()
            ?: return false
        // Body size counts the UTF-8 bytes of the decoded text minus the headers and their
        // four-byte separator; with headerEnd 100 in a 150-byte response, 46 body bytes have been
        // received.
        val received = response.toByteArray(Charsets.UTF_8).size - headerEnd - 4
        return received >= contentLength
    }

    // Returns the only VPN network carrying the tunnel address; none or several yield null.
    private fun vpnNetwork(context: Context, tunnelAddress: String): Network? {
        // Only a tunnel address that resolves to IPv4 qualifies; anything else ends the search
        // with null.
        val address = runCatching { InetAddress.getByName(tunnelAddress) }
            .getOrNull() as? Inet4Address
            ?: return null
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        // A network without capabilities or link properties is skipped; a match needs both the VPN
        // transport and a link address equal to the tunnel address.
        return manager.allNetworks.singleOrNull { network ->
            val caps = manager.getNetworkCapabilities(network) ?: return@singleOrNull false
            val props = manager.getLinkProperties(network) ?: return@singleOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                props.linkAddresses.any { it.address == address }
        }
    }
}
