/*
 * Stand-in for the native AWG (WireGuard-based, Go) backend, which cannot be had here. It keeps
 * per-handle state from the UAPI settings that it is given and answers the status dump from it. It
 * performs no handshake and moves no bytes, so the handshake time and byte counters stay 0, and it
 * opens no socket for the service to protect.
 */
package org.amnezia.awg

object GoBackend {
    private class Tunnel(val interfaceName: String, val tunFd: Int, val device: List<String>, val peers: List<List<String>>)

    private val tunnels = HashMap<Int, Tunnel>()
    private var nextHandle = 1
    private val hexKey = Regex("[0-9a-f]{64}")

    /** Turns a tunnel on; the handle, or -1 when the descriptor or the settings are refused. */
    @Synchronized
    fun awgTurnOn(interfaceName: String, tunFd: Int, settings: String): Int {
        if (tunFd < 0 || interfaceName.isBlank()) return -1
        val device = mutableListOf<String>()
        val peers = mutableListOf<MutableList<String>>()
        for (line in settings.lineSequence().filter { it.isNotBlank() }) {
            val key = line.substringBefore('=', "")
            val value = line.substringAfter('=', "")
            val valid = when (key) {
                "private_key", "public_key", "preshared_key" -> hexKey.matches(value)
                "endpoint" -> value.substringAfterLast(':', "").toIntOrNull() in 1..65535
                "allowed_ip" -> value.contains('/')
                "listen_port", "persistent_keepalive_interval", "jc", "jmin", "jmax", "s1", "s2",
                "h1", "h2", "h3", "h4" -> value.toLongOrNull()?.let { it >= 0 } == true
                "replace_peers" -> value == "true"
                else -> false
            }
            if (!valid) return -1
            when {
                key == "public_key" -> peers += mutableListOf(line)
                peers.isEmpty() -> device += line
                else -> peers.last() += line
            }
        }
        if (device.none { it.startsWith("private_key=") } || peers.isEmpty()) return -1
        val handle = nextHandle++
        tunnels[handle] = Tunnel(interfaceName, tunFd, device.filter { it != "replace_peers=true" }, peers)
        return handle
    }

    @Synchronized
    fun awgTurnOff(handle: Int) {
        tunnels.remove(handle)
    }

    /** The UAPI status dump of a running tunnel, or null for an unknown handle. */
    @Synchronized
    fun awgGetConfig(handle: Int): String? {
        val tunnel = tunnels[handle] ?: return null
        return buildString {
            tunnel.device.forEach { append(it).append('\n') }
            tunnel.peers.forEach { peer ->
                peer.forEach { append(it).append('\n') }
                append("last_handshake_time_sec=0\nlast_handshake_time_nsec=0\nrx_bytes=0\ntx_bytes=0\n")
            }
            append("errno=0\n")
        }
    }

    /** The backend's IPv4 UDP socket; the stand-in has none and answers -1. */
    @Synchronized
    fun awgGetSocketV4(handle: Int): Int = -1
}
