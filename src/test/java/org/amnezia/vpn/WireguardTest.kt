/*
 * The AWG protocol: tunnel health through the service, managed control of the backend, and the
 * rules of the status parser, the interface matcher and the publication gate.
 */
package org.amnezia.vpn

import java.net.InetAddress
import org.amnezia.awg.GoBackend
import org.amnezia.vpn.protocol.wireguard.AwgHealthActivation
import org.amnezia.vpn.protocol.wireguard.AwgHealthPublicationGate
import org.amnezia.vpn.protocol.wireguard.AwgTunnelHealth
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.protocol.wireguard.matchVpnInterfaceMetadata
import org.amnezia.vpn.protocol.wireguard.parseAwgPeerStats
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric so that the service, its Builder and the pipe-backed TUN all work on the
 * JVM. Each test builds its own ServiceClient or gate.
 */
@RunWith(RobolectricTestRunner::class)
class WireguardTest {
    @Test
    fun managedSessionPublishesHealthOfItsCurrentActivation() {
        val client = ServiceClient(AwgService::class.java)
        client.connect(awgConfig(), "t1", "c1")
        client.send(Action.REQUEST_STATUS, 1_000)
        // The health update carries its snapshot as a JSON string. Generation 1 is the session's
        // first activation, "c1" is the context passed to connect, and rxTotal stays "0" because
        // GoBackend here reports zero counters and a zero handshake time.
        val health = JSONObject(client.last(ServiceEvent.AWG_HEALTH_UPDATE).getString(MSG_AWG_TUNNEL_HEALTH)!!)
        assertEquals(listOf("1", "c1", hex(PEER), "203.0.113.10:51820", "10.8.0.2", "0", false),
            listOf("generation", "healthContextId", "peerPublicKey", "endpoint", "localAddress", "rxTotal", "valid").map(health::get))
        // After DISCONNECT, one status request adds exactly one event. The count taken here marks
        // where to start checking that no later health update appears.
        client.send(Action.DISCONNECT)
        val published = client.events.size
        client.send(Action.REQUEST_STATUS, 2_000)
        assertEquals(published + 1, client.events.size)

        // Reconnecting without tunnel or context ids must publish no health update, even when a
        // status request follows.
        client.connect(awgConfig())
        client.send(Action.REQUEST_STATUS, 2_000)
        assertEquals(0, client.events.drop(published).count { it.first == ServiceEvent.AWG_HEALTH_UPDATE })
    }

    @Test
    fun managedRecoverReplacesTheBackendBeforeRetiringTheOld() {
        val client = ServiceClient(AwgService::class.java)
        val service = client.service
        // Recovering a protocol that was never started returns false.
        assertFalse(Wireguard("c1").managedRecover(service.Builder(), { true }, "c1"))
        client.connect(awgConfig(), "t1", "c1")
        val wireguard = service.activeSession.protocol as Wireguard
        val old = wireguard.healthActivation!!
        assertFalse(wireguard.managedIsBackendOff())
        // Recovery with a new context raises the generation by one and adopts "c2". It keeps the
        // new handle's dump readable, turns the old handle off so that GoBackend returns null for
        // it, and makes the gate stop treating the old activation as current.
        assertTrue(wireguard.managedRecover(service.Builder(), { true }, "c2"))
        val now = wireguard.healthActivation!!
        assertEquals(listOf(old.generation + 1, "c2"), listOf(now.generation, now.contextId))
        assertFalse(GoBackend.awgGetConfig(now.handle) == null)
        assertNull(GoBackend.awgGetConfig(old.handle))
        assertFalse(wireguard.publicationGate.isCurrent(old))
        // The callback stops the VPN and then answers true, yet recovery must still return false
        // once the session is gone.
        assertFalse(wireguard.managedRecover(service.Builder(), { wireguard.stopVpn(); true }, "c3"))
    }

    @Test
    fun peerStatsParserRejectsMalformedAndIncompleteDumps() {
        // The expected key is upper-case and the dump lower-case, so the peer match ignores case.
        // The first public_key block (cd…) belongs to another peer, and its counters of 1 must not
        // be taken.
        val key = "AB".repeat(32)
        val peer = "public_key=${key.lowercase()}\nendpoint=1.2.3.4:5\nrx_bytes=10\ntx_bytes=20\n"
        val handshake = "last_handshake_time_sec=12\nlast_handshake_time_nsec=345678901\n"
        val stats = parseAwgPeerStats("private_key=x\npublic_key=${"cd".repeat(32)}\nrx_bytes=1\ntx_bytes=1\n$peer$handshake", key, true)!!
        // handshakeEpochMs is 12 s plus 345678901 ns cut to 345 ms, which gives 12_345.
        assertEquals(listOf(12_345L, 10L, 20L, true), listOf(stats.handshakeEpochMs, stats.rxBytes, stats.txBytes, stats.hasConfirmedHandshake))
        // A trailing line with no key=value shape makes the whole dump unparsable.
        assertNull(parseAwgPeerStats("$peer$handshake" + "garbage\n", key, true))
        // Each of these gives null: an absent peer key, a missing tx counter, a negative counter,
        // and, when the third argument is true, missing handshake fields. A nanosecond value of
        // 1_000_000_000 is also out of range.
        assertNull(parseAwgPeerStats(peer, "ef".repeat(32), false))
        assertNull(parseAwgPeerStats(peer.replace("tx_bytes=20\n", ""), key, false))
        assertNull(parseAwgPeerStats(peer.replace("rx_bytes=10", "rx_bytes=-1"), key, false))
        assertNull(parseAwgPeerStats(peer, key, true))
        assertNull(parseAwgPeerStats(peer + "last_handshake_time_sec=1\nlast_handshake_time_nsec=1000000000\n", key, true))
        // A seconds value too large to turn into milliseconds leaves only handshakeEpochMs null,
        // not the whole result. A 0/0 handshake parses but counts as unconfirmed.
        assertNull(parseAwgPeerStats(peer + "last_handshake_time_sec=${Long.MAX_VALUE}\nlast_handshake_time_nsec=0\n", key, false)!!.handshakeEpochMs)
        assertFalse(parseAwgPeerStats(peer + "last_handshake_time_sec=0\nlast_handshake_time_nsec=0\n", key, true)!!.hasConfirmedHandshake)
    }

    @Test
    fun interfaceMatcherNeedsOneInterfaceWithTheConfiguredIpv4() {
        val address = InetAddress.getByName("10.8.0.2")
        val other = InetAddress.getByName("10.8.0.3")
        // The match returns the address text and the single interface that holds it. Other
        // addresses on that interface, and other interfaces without it, do not affect the result.
        assertEquals("10.8.0.2" to "tun0", matchVpnInterfaceMetadata(address, listOf("tun0" to listOf(other, address), "eth0" to listOf(other))))
        // An IPv6 address, a blank interface name, or the address found on two interfaces each
        // gives null.
        assertNull(matchVpnInterfaceMetadata(InetAddress.getByName("fd00::2"), listOf("tun0" to listOf(InetAddress.getByName("fd00::2")))))
        assertNull(matchVpnInterfaceMetadata(address, listOf("eth0" to listOf(other), " " to listOf(address))))
        assertNull(matchVpnInterfaceMetadata(address, listOf("tun0" to listOf(address), "tun1" to listOf(address))))
    }

    @Test
    fun gateAcceptsOnlySnapshotsOfTheCurrentActivation() {
        val gate = AwgHealthPublicationGate()
        // The activation's peer key is lower-case and the snapshot's upper-case, yet the gate
        // accepts, so keys compare without case. A snapshot of generation 2 instead of 3 is
        // refused.
        val activation = AwgHealthActivation(1, 3, "c1", "ab".repeat(32), "1.2.3.4:5")
        val health = AwgTunnelHealth(3, "c1", "AB".repeat(32), "1.2.3.4:5", "10.8.0.2", "tun0", 0, 0, 0, true)
        gate.activate(activation)
        assertTrue(gate.accepts(health))
        assertFalse(gate.accepts(health.copy(generation = 2)))
        // For an activation that is not the active one, publishIfCurrent returns false without
        // running the publish block, which would throw.
        assertFalse(gate.publishIfCurrent(activation.copy(generation = 2), { true }) { error("stale") })
        // An empty context id is never accepted, even when the activation and the snapshot both
        // carry it.
        gate.activate(activation.copy(contextId = ""))
        assertFalse(gate.accepts(health.copy(healthContextId = "")))
        // After invalidate nothing is accepted, including the snapshot that was accepted before.
        gate.invalidate()
        assertFalse(gate.accepts(health))
    }
}
