/*
 * The VPN service's jobs, each from its start: control by a bound client, start intents, resume
 * after an update, managed stop and inspect, revocation, errors, the network and live callbacks.
 */
package org.amnezia.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.util.Prefs
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * Robolectric tests of the VPN service, each beginning with a fresh service. Most tests use
 * ServiceClient, which binds as the activity does, sends Action messages and records every
 * ServiceEvent reply; assertions then read the recorded status, error and managed-result bundles.
 * Other tests start the service with intents, drive the one connectivity callback it registers, or
 * call its callbacks directly. Stale-session cases keep an older activeSession and pass it to
 * onRevoke or onError on the main scope, to show that only the current session reacts. Waiting is
 * done with settle, which runs the main looper in Robolectric time while the IO threads run in
 * real time.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun boundClientConnectsGetsStatusAndStatisticsAndDisconnects() {
        val client = ServiceClient(AwgService::class.java)
        client.connect(awgConfig(), "t1", "c1")
        assertEquals(listOf("CONNECTING", "CONNECTED"), client.states())
        // The context id sent with CONNECT comes back on the STATUS_CHANGED events.
        assertEquals("c1", client.last(ServiceEvent.STATUS_CHANGED).getString(MSG_HEALTH_CONTEXT_ID))
        // The foreground period gets a one-second settle so statistics updates have time to
        // arrive; after UI_BACKGROUND no new ones may come.
        client.send(Action.UI_FOREGROUND, 1_000)
        client.send(Action.UI_BACKGROUND)
        val updates = client.events.count { it.first == ServiceEvent.STATISTICS_UPDATE }
        assertTrue(updates > 0)
        client.send(Action.REQUEST_STATUS, 3_000)
        assertEquals("CONNECTED", client.last(ServiceEvent.STATUS).getString("STATE"))
        // The count is unchanged even across the three-second wait for REQUEST_STATUS, so
        // background stops the updates.
        assertEquals(updates, client.events.count { it.first == ServiceEvent.STATISTICS_UPDATE })
        client.send(Action.DISCONNECT)
        assertEquals("DISCONNECTED", client.states().last())
        // A disconnect ends with the service stopping itself.
        assertTrue(shadowOf(client.service).isStoppedBySelf)
    }

    @Test
    fun startIntentsConnectTheSavedConfigInTheForegroundAndDisconnect() {
        // managed = true writes managedRequired into the saved config, and isManagedConfigSaved
        // must then report it.
        Prefs.prefs.edit().putString("LAST_CONF", awgConfig(managed = true)).commit()
        // Start intents need no binding: ACTION_CONNECT connects the saved LAST_CONF and must post
        // a foreground notification.
        val controller = Robolectric.buildService(AwgService::class.java, Intent(ACTION_CONNECT)).create().startCommand(0, 1)
        settle()
        val service = controller.get()
        assertEquals(ProtocolState.CONNECTED, service.activeSession.source.state.value)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(MayakLaunch.isManagedConfigSaved(app))
        controller.withIntent(Intent(ACTION_DISCONNECT)).startCommand(0, 2)
        settle()
        assertEquals(ProtocolState.DISCONNECTED, service.activeSession.source.state.value)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun connectedSessionIsKeptForResumeUntilDisconnect() {
        val client = ServiceClient(AwgService::class.java)
        client.connect(awgConfig())
        val saved = MayakResume.aliveAt(app, "awg")
        assertTrue(MayakResume.isFresh(app, "awg"))
        settle(MayakResume.HEARTBEAT_MS + 1_000)
        // While connected, a heartbeat refreshes the resume record, so after HEARTBEAT_MS plus a
        // second the alive time has moved on.
        assertTrue(MayakResume.aliveAt(app, "awg") > saved)
        client.send(Action.DISCONNECT)
        assertFalse(MayakResume.isFresh(app, "awg"))
        // A disconnect clears both the freshness and the saved config.
        assertNull(MayakResume.takeConfig(app, "awg"))
    }

    @Test
    fun managedStopAndInspectAnswerForTheirContextOnly() {
        val client = ServiceClient(AwgService::class.java)
        client.connect(awgConfig(), "t1", "c1")
        client.send(Action.MANAGED_INSPECT) { putString("healthContextId", "c1") }
        assertEquals("active", client.managedResult().getString("state"))
        // A stop for context c2 is refused and leaves the c1 session connected.
        client.send(Action.MANAGED_STOP) { putString("stopRequestId", "r1"); putString("healthContextId", "c2") }
        assertFalse(client.managedResult().getBoolean("stopped"))
        assertEquals("CONNECTED", client.states().last())
        // The matching stop gets 1.5 seconds to disconnect before its result is read.
        client.send(Action.MANAGED_STOP, 1_500) { putString("stopRequestId", "r2"); putString("healthContextId", "c1") }
        val result = client.managedResult()
        assertEquals(listOf("managedStopped", "r2", true), listOf(result["type"], result["stopRequestId"], result["stopped"]))
        assertEquals("DISCONNECTED", client.states().last())
        client.send(Action.MANAGED_INSPECT) { putString("healthContextId", "c1") }
        // After the stop, inspecting c1 reports off.
        assertEquals("off", client.managedResult().getString("state"))
    }

    @Test
    fun revokeDisconnectsOnlyTheActiveSession() {
        val client = ServiceClient(AwgService::class.java)
        client.connect(awgConfig())
        val stale = client.service.activeSession
        client.connect(awgConfig())
        // Revoking the replaced session leaves the current one connected; only the no-argument
        // onRevoke, for the active session, disconnects.
        client.service.mainScope.launch { client.service.onRevoke(stale) }
        settle()
        assertEquals("CONNECTED", client.states().last())
        client.service.onRevoke()
        settle()
        assertEquals("DISCONNECTED", client.states().last())
    }

    @Test
    fun unstartableConfigEndsInErrorAndStaleErrorsAreDropped() {
        val client = ServiceClient(AwgService::class.java)
        // A privateKey that fails the config check gives an ERROR carrying the message and the
        // ticket, and ends DISCONNECTED.
        client.connect(awgConfig(privateKey = "c2hvcnQ="), "t1", "c1")
        assertEquals("AWG config: malformed privateKey", client.last(ServiceEvent.ERROR).getString(MSG_ERROR))
        assertEquals("t1", client.last(ServiceEvent.ERROR).getString(MSG_MANAGED_TICKET))
        assertEquals("DISCONNECTED", client.states().last())
        client.connect("not json")
        assertEquals("config is not a JSON object", client.last(ServiceEvent.ERROR).getString(MSG_ERROR))
        val stale = client.service.activeSession
        client.connect(awgConfig())
        val errors = client.events.count { it.first == ServiceEvent.ERROR }
        // An error reported for the replaced session must add no ERROR event.
        client.service.mainScope.launch { client.service.onError(stale, "late") }
        settle()
        assertEquals(errors, client.events.count { it.first == ServiceEvent.ERROR })
    }

    @Test
    fun validatedNetworkAfterLossRecoversManagedAndReconnectsPlainSessions() {
        val client = ServiceClient(AwgService::class.java)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The service registers exactly one network callback, driven here with a network made with
        // id 7 and capabilities marked validated.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Reads the health activation generation of the current session's Wireguard protocol.
        fun generation() = (client.service.activeSession.protocol as Wireguard).healthActivation!!.generation

        client.connect(awgConfig(), "t1", "c1")
        callback.onCapabilitiesChanged(network, validated)
        settle()
        // The first validated network for the managed session sets the generation to 1.
        assertEquals(1L, generation())
        callback.onLost(network)
        callback.onCapabilitiesChanged(network, validated)
        // A loss followed by a validated network, plus 2.2 seconds of real time, raises the
        // generation to 2 and logs a recover with origin network.
        Thread.sleep(2_200)
        settle()
        assertEquals(2L, generation())
        assertTrue(ShadowLog.getLogsForTag("AmneziaVpnService").any { it.msg.startsWith("MayakNet event=recover_applied origin=network") })

        client.connect(awgConfig())
        callback.onLost(network)
        callback.onCapabilitiesChanged(network, validated)
        settle()
        // For a session without ticket or context, the same loss and return leave the generation
        // at 2 and the state CONNECTED.
        assertEquals(2L, generation())
        assertEquals("CONNECTED", client.states().last())
    }

    @Test
    fun liveCallbacksServeConnectHoldsAndFailoverWhileTheServiceLives() {
        val client = ServiceClient(AwgService::class.java)
        Prefs.prefs.edit().putString("LAST_CONF", awgConfig()).commit()
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(MayakConnectActivity::class.java, Intent(MayakLaunch.ACTION_CONNECT)).create()
        settle()
        assertEquals("CONNECTED", client.states().last())
        // While the service lives, the connect activity reaches it through the live callback: the
        // saved config connects and a hold broadcast goes out.
        assertEquals(MayakLaunch.ACTION_HOLD, shadowOf(app).broadcastIntents.last().action)

        client.connect(awgConfig(), "t1", "c1")
        fun failover(context: String) = MayakFailoverReceiver().onReceive(app, Intent(MayakLaunch.ACTION_FAILOVER).putExtra(MayakLaunch.EXTRA_HEALTH_CONTEXT, context))
        // Empty, foreign and matching contexts are sent while connected, then the matching one
        // again after disconnect; three receiver log lines are expected, ending in 0, 1 and 0.
        listOf("", "c9", "c1").forEach(::failover)
        client.service.disconnect()
        failover("c1")
        settle(3_000)
        assertEquals(listOf('0', '1', '0'), ShadowLog.getLogsForTag("MayakFailoverReceiver").map { it.msg.last() })
        client.controller.destroy()
        // Destroying the service clears both live callbacks.
        assertNull(MayakLaunch.liveConnect)
        assertNull(MayakLaunch.liveFailover)
    }
}
