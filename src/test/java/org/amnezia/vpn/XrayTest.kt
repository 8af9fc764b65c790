/*
 * The Xray protocol through XrayService, the exit-agent check through the VPN network, and the
 * refusals of the probe socket binder.
 */
package org.amnezia.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.amnezia.vpn.stubs.ExitAgentResponder
import org.amnezia.vpn.util.Prefs
import org.amnezia.xray.XrayCore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.dalreza.vpn.MayakProbeSocketBinder

@RunWith(RobolectricTestRunner::class)
class XrayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Registers a connected TYPE_VPN network whose tun0 link holds address/32. vpn=false keeps the
     * VPN type but leaves out the TRANSPORT_VPN capability. The default address is the one the
     * binder test binds to.
     */
    private fun vpnNetwork(id: Int, address: String = "10.0.42.2", vpn: Boolean = true) = ShadowNetwork.newInstance(id).also {
        shadowOf(connectivity).addNetwork(it, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        if (vpn) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(it, caps)
        shadowOf(connectivity).setLinkProperties(it, LinkProperties().apply {
            interfaceName = "tun0"
            addLinkAddress(LinkAddress(InetAddress.getByName(address), 32))
        })
    }

    @Test
    fun xrayServiceRunsTheCoreOnItsTunAndManagedStopEndsIt() {
        val client = ServiceClient(XrayService::class.java)
        // The managed-Xray flag follows the context of the latest connect: set for "c1", cleared
        // for the empty context, then set again.
        for (context in listOf("c1", "", "c1")) {
            client.connect(xrayConfig(), "t1", context)
            assertEquals(context.isNotEmpty(), MayakLaunch.isManagedXrayActive(app))
        }
        // Three connects on one client produce only CONNECTING and CONNECTED, in that order, and
        // no other state.
        assertEquals(listOf("CONNECTING", "CONNECTED"), client.states().distinct())
        assertTrue(XrayCore.isRunning())
        client.send(Action.MANAGED_INSPECT) { putString("healthContextId", "c1") }
        assertEquals("active", client.managedResult().getString("state"))
        // A managed stop that names the active context stops the core and clears the flag, after
        // which inspect reports "off".
        client.send(Action.MANAGED_STOP) { putString("stopRequestId", "r1"); putString("healthContextId", "c1") }
        assertTrue(client.managedResult().getBoolean("stopped"))
        assertFalse(XrayCore.isRunning())
        assertFalse(MayakLaunch.isManagedXrayActive(app))
        client.send(Action.MANAGED_INSPECT) { putString("healthContextId", "c1") }
        assertEquals("off", client.managedResult().getString("state"))

        // XrayCore.run refuses an empty outbounds array, and the service reports that reason
        // behind a fixed prefix while the core stays stopped.
        client.connect(xrayConfig(outbounds = JSONArray()))
        assertEquals("Xray core refused the config: config has no outbounds", client.last(ServiceEvent.ERROR).getString(MSG_ERROR))
        assertFalse(XrayCore.isRunning())
    }

    @Test
    fun exitAgentCheckAcceptsOnlyAFreshProofThroughOneVpnNetwork() {
        Prefs.prefs.edit().putString(MayakExitAgentCheck.PREFS_AGENT_HOST, "127.0.0.1").commit()
        val service = ServiceClient(XrayService::class.java).service
        // With no VPN network registered, the check fails even though the agent answers correctly.
        ExitAgentResponder("exit-1").use { assertFalse(service.checkExitAgent()) }
        // Network 1 is a VPN with another address, and network 2 lacks the VPN transport. Once
        // network 3 is added, the check passes.
        vpnNetwork(1, address = "10.0.42.9")
        vpnNetwork(2, vpn = false)
        vpnNetwork(3)
        ExitAgentResponder("exit-1").use { assertTrue(service.checkExitAgent()) }
        // Each faulty reply must fail the check: a nonce of "00" that does not echo the request,
        // an extra JSON field, and status 500 with an otherwise valid body.
        val faults = listOf<(ExitAgentResponder, String?) -> String>(
            { agent, _ -> agent.response(200, """{"v":1,"nonce":"00","exit":"x"}""") },
            { agent, nonce -> agent.response(200, """{"v":1,"nonce":"$nonce","exit":"x","extra":1}""") },
            { agent, nonce -> agent.response(500, """{"v":1,"nonce":"$nonce","exit":"x"}""") },
        )
        for (fault in faults) {
            object : ExitAgentResponder("exit-1") { override fun reply(nonce: String?) = fault(this, nonce) }
                .use { assertFalse(service.checkExitAgent()) }
        }
        // A fourth VPN network with the same default address as network 3 makes even a correct
        // agent fail.
        vpnNetwork(4)
        ExitAgentResponder("exit-1").use { assertFalse(service.checkExitAgent()) }
    }

    @Test
    fun probeBinderBindsThroughTheOneMatchingVpnNetworkOnly() {
        // The pipe supplies a real descriptor to bind, and its peer end stays open until the end
        // of the test.
        val (socket, peer) = ParcelFileDescriptor.createPipe()
        fun bind(fd: Int = socket.fd, address: String = "10.0.42.2", name: String = "tun0") =
            MayakProbeSocketBinder.bindSocket(app, fd, address, name)
        // Binding fails before any network exists.
        assertFalse(bind())
        val network = vpnNetwork(1)
        // Each of these is refused: a negative descriptor, a blank interface name, a host name
        // instead of a literal, a dotted address with a leading zero, and an interface name other
        // than tun0.
        for (refused in listOf(bind(fd = -1), bind(name = " "), bind(address = "localhost"), bind(address = "010.0.42.2"), bind(name = "tun1"))) {
            assertFalse(refused)
        }
        // The refusals bind nothing, and the one matching call binds exactly one socket.
        assertEquals(0, shadowOf(network).boundSocketCount())
        assertTrue(bind())
        assertEquals(1, shadowOf(network).boundSocketCount())
        // A second network with the same address and name makes binding fail again.
        vpnNetwork(2)
        assertFalse(bind())
        socket.close()
        peer.close()
    }
}
