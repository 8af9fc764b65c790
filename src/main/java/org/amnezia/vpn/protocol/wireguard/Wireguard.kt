/*
 * Reads statistics for one peer from a key=value status dump and finds the interface that carries
 * the configured IPv4 address. The parser rejects the whole result when any line, timestamp or
 * counter is malformed. The interface matcher needs exactly one matching candidate. Wireguard
 * brings an AWG tunnel up through the VPN builder and the native backend, and builds its health.
 */
package org.amnezia.vpn.protocol.wireguard

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Base64
import java.util.Locale
import org.amnezia.awg.GoBackend
import org.amnezia.vpn.protocol.Protocol
import org.amnezia.vpn.protocol.Statistics
import org.amnezia.vpn.util.Log
import org.json.JSONObject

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
    val parsedSeconds = published["last_handshake_time_sec"]?.toLongOrNull()
    val parsedNanoseconds = published["last_handshake_time_nsec"]?.toLongOrNull()
    val handshake = if (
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

private const val INTERFACE_NAME = "awg0"
private val OBFUSCATION_KEYS = listOf("jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4")

/**
 * The AWG protocol. The config's "awg" object gives the interface (privateKey, address, dns, mtu
 * and the obfuscation values) and its peer (publicKey, presharedKey, endpoint, allowedIps,
 * persistentKeepalive); keys are base64 and go to the backend in hex. healthContextId names the
 * managed context that each health activation carries.
 */
class Wireguard(private var healthContextId: String = "") : Protocol() {
    private class Settings(
        val address: InetAddress,
        val prefix: Int,
        val dns: List<InetAddress>,
        val routes: List<Pair<InetAddress, Int>>,
        val mtu: Int,
        val uapi: String,
        val peerPublicKey: String,
        val endpoint: String,
    )

    private var settings: Settings? = null
    private var tun: ParcelFileDescriptor? = null
    private var handle = -1
    private var generation = 0L
    private var protect: (Int) -> Boolean = { false }

    val publicationGate = AwgHealthPublicationGate()

    /** The activation of the running backend, or null while it is off. */
    @Volatile
    var healthActivation: AwgHealthActivation? = null
        private set

    @Synchronized
    override fun startVpn(config: JSONObject, vpnBuilder: VpnService.Builder, protect: (Int) -> Boolean) {
        val parsed = parseSettings(config.optJSONObject("awg") ?: invalid("no awg object"))
        val (newTun, newHandle) = bringUp(parsed, vpnBuilder, protect)
        settings = parsed
        this.protect = protect
        tun = newTun
        handle = newHandle
        activate()
    }

    @Synchronized
    override fun stopVpn() {
        publicationGate.invalidate()
        healthActivation = null
        if (handle >= 0) GoBackend.awgTurnOff(handle)
        handle = -1
        runCatching { tun?.close() }
        tun = null
    }

    @Synchronized
    override fun restartVpn(vpnBuilder: VpnService.Builder) {
        val (newTun, newHandle) = bringUp(settings ?: error("AWG: nothing to reconnect"), vpnBuilder, protect)
        tun = newTun
        handle = newHandle
        activate()
    }

    override val statistics: Statistics
        @Synchronized get() {
            val current = settings ?: return Statistics(0, 0)
            val stats = GoBackend.awgGetConfig(handle)?.let { parseAwgPeerStats(it, current.peerPublicKey, false) }
            return Statistics(stats?.rxBytes ?: 0, stats?.txBytes ?: 0)
        }

    @Synchronized
    fun managedIsBackendOff(): Boolean = handle < 0 || GoBackend.awgGetConfig(handle) == null

    /** Stops the tunnel and polls the backend until it is seen off; false if it is not within the timeout. */
    fun managedStopAndConfirm(): Boolean {
        val stoppedHandle = synchronized(this) { handle.also { stopVpn() } }
        val deadline = System.currentTimeMillis() + STATUS_POLL_TIMEOUT_MS
        while (stoppedHandle >= 0 && GoBackend.awgGetConfig(stoppedHandle) != null) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(50)
        }
        return true
    }

    /**
     * Brings a new tunnel and backend up for tunnelId before the old backend is retired, which
     * happens RETIRE_WAIT_MS later; false when the new one does not come up or the tunnel was stopped.
     */
    fun managedRecover(builder: VpnService.Builder, protect: (Int) -> Boolean, tunnelId: String): Boolean {
        val current = settings ?: return false
        val (newTun, newHandle) = try {
            bringUp(current, builder, protect)
        } catch (e: Exception) {
            Log.w(TAG, "MayakNet event=awg_recover_failed reason=${e.message}")
            return false
        }
        val (oldTun, oldHandle) = synchronized(this) {
            // A stop while the new backend came up wins: the new one goes off again.
            if (handle < 0) {
                GoBackend.awgTurnOff(newHandle)
                runCatching { newTun.close() }
                return false
            }
            val old = tun to handle
            tun = newTun
            handle = newHandle
            healthContextId = tunnelId
            activate()
            old
        }
        Thread.sleep(RETIRE_WAIT_MS)
        if (oldHandle >= 0) GoBackend.awgTurnOff(oldHandle)
        runCatching { oldTun?.close() }
        return true
    }

    /** A health snapshot of the backend that [activation] started, or null when it cannot be read. */
    fun tunnelHealth(activation: AwgHealthActivation): AwgTunnelHealth? {
        val configured = settings?.address ?: return null
        val stats = GoBackend.awgGetConfig(activation.handle)
            ?.let { parseAwgPeerStats(it, activation.peerPublicKey, requireHandshake = false) } ?: return null
        val candidates = NetworkInterface.getNetworkInterfaces().toList()
            .map { it.name to it.inetAddresses.toList() }
        val vpnInterface = matchVpnInterfaceMetadata(configured, candidates)
        return AwgTunnelHealth(
            generation = activation.generation,
            healthContextId = activation.contextId,
            peerPublicKey = stats.publicKey,
            endpoint = stats.endpoint.orEmpty(),
            localAddress = vpnInterface?.first ?: configured.hostAddress.orEmpty(),
            interfaceName = vpnInterface?.second.orEmpty(),
            latestHandshakeEpochMs = stats.handshakeEpochMs ?: 0L,
            rxTotal = stats.rxBytes ?: 0L,
            txTotal = stats.txBytes ?: 0L,
            valid = vpnInterface != null && stats.hasConfirmedHandshake,
        )
    }

    private fun activate() {
        val current = settings ?: return
        val activation = AwgHealthActivation(handle, ++generation, healthContextId, current.peerPublicKey, current.endpoint)
        publicationGate.activate(activation)
        healthActivation = activation
    }

    private fun bringUp(
        settings: Settings,
        builder: VpnService.Builder,
        protect: (Int) -> Boolean,
    ): Pair<ParcelFileDescriptor, Int> {
        builder.addAddress(settings.address, settings.prefix)
        settings.dns.forEach { builder.addDnsServer(it) }
        settings.routes.forEach { (address, prefix) -> builder.addRoute(address, prefix) }
        builder.setMtu(settings.mtu)
        val newTun = builder.establish() ?: error("AWG: the VPN interface could not be established")
        val newHandle = GoBackend.awgTurnOn(INTERFACE_NAME, newTun.fd, settings.uapi)
        if (newHandle < 0) {
            newTun.close()
            error("AWG: the backend refused the settings")
        }
        if (!protect(GoBackend.awgGetSocketV4(newHandle))) Log.w(TAG, "MayakNet event=awg_protect_failed")
        Log.i(TAG, "MayakNet event=awg_up handle=$newHandle")
        return newTun to newHandle
    }

    private fun parseSettings(awg: JSONObject): Settings {
        val peer = awg.optJSONObject("peer") ?: invalid("missing peer")
        val (address, prefix) = cidr(text(awg, "address"))
        val endpoint = text(peer, "endpoint")
        if (endpoint.substringAfterLast(':', "").toIntOrNull() !in 1..65535) invalid("malformed endpoint")
        val allowedIps = peer.optJSONArray("allowedIps") ?: invalid("missing allowedIps")
        val routes = (0 until allowedIps.length()).map { cidr(allowedIps.getString(it)) }
        val dnsList = awg.optJSONArray("dns")
        val dns = (0 until (dnsList?.length() ?: 0)).map { numericAddress(dnsList!!.getString(it)) }
        val peerPublicKey = hexKey(peer, "publicKey")
        val uapi = buildString {
            append("private_key=${hexKey(awg, "privateKey")}\n")
            OBFUSCATION_KEYS.filter(awg::has).forEach { append("$it=${awg.getLong(it)}\n") }
            append("replace_peers=true\npublic_key=$peerPublicKey\n")
            if (peer.has("presharedKey")) append("preshared_key=${hexKey(peer, "presharedKey")}\n")
            append("endpoint=$endpoint\n")
            if (peer.has("persistentKeepalive")) append("persistent_keepalive_interval=${peer.getInt("persistentKeepalive")}\n")
            routes.forEach { (route, bits) -> append("allowed_ip=${route.hostAddress}/$bits\n") }
        }
        return Settings(address, prefix, dns, routes, awg.optInt("mtu", 1280), uapi, peerPublicKey, endpoint)
    }

    private fun text(json: JSONObject, name: String): String =
        json.optString(name).takeIf { it.isNotBlank() } ?: invalid("missing $name")

    private fun hexKey(json: JSONObject, name: String): String {
        val bytes = runCatching { Base64.getDecoder().decode(text(json, name)) }.getOrNull()
        if (bytes?.size != 32) invalid("malformed $name")
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun cidr(value: String): Pair<InetAddress, Int> {
        val address = numericAddress(value.substringBefore('/'))
        val bits = if (address is Inet4Address) 32 else 128
        val prefix = value.substringAfter('/', "$bits").toIntOrNull()?.takeIf { it in 0..bits }
        return address to (prefix ?: invalid("malformed prefix in $value"))
    }

    /** A literal IPv4 or IPv6 address; a host name is refused rather than looked up. */
    private fun numericAddress(value: String): InetAddress =
        if (value.isNotEmpty() && value.all { it.isDigit() || it in "abcdefABCDEF.:" }) {
            runCatching { InetAddress.getByName(value) }.getOrNull() ?: invalid("malformed address $value")
        } else {
            invalid("malformed address $value")
        }

    private fun invalid(reason: String): Nothing = throw IllegalArgumentException("AWG config: $reason")
}
