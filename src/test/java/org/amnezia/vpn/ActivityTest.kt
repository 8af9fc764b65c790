/*
 * The activity's jobs as the Qt program and the user drive them: start and stop, the binding,
 * managed start, stop and inspect, the permission preflight and the connect from the system UI.
 */
package org.amnezia.vpn

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.Status
import org.amnezia.vpn.protocol.putStatus
import org.amnezia.vpn.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

/**
 * Robolectric tests that drive the activity through the methods the Qt program calls and read the
 * Qt bridge's replies as log lines under the QtAndroidController tag. Before each test a real
 * AwgService is created and its binder is registered, so any bind the activity makes reaches that
 * same instance. The test can then check the instance's activeSession directly. Consent and
 * permission screens are answered through the activity's shadow. settle runs the main looper
 * between steps so the service's replies arrive before anything is asserted.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: AmneziaVpnService
    private val activityController by lazy { Robolectric.buildActivity(AmneziaActivity::class.java).setup() }
    /**
     * The first use of activity in a test also marks the Qt controller initialized, before any
     * Qt-facing method is called.
     */
    private val activity by lazy { activityController.get().apply { qtAndroidControllerInitialized() } }

    @Before
    fun registerService() {
        service = Robolectric.buildService(AwgService::class.java).create().get()
        // Binding to the AwgService component returns this service's own binder, so the test and
        // the activity share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AwgService::class.java), service.onBind(Intent()))
    }

    private fun grantAll() {
        // A null prepare result makes VPN consent count as already given, and notifications are
        // granted, so starts open no screen.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Answers the most recently started activity-for-result, the consent screen, with OK or
     * CANCELED; taking it with nextStartedActivityForResult also removes it from the shadow's
     * queue.
     */
    private fun answer(granted: Boolean) = shadowOf(activity).receiveResult(
        shadowOf(activity).nextStartedActivityForResult.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)

    /**
     * Only the lines logged while block and the settle after it ran; statistics and tunnel-health
     * lines are dropped because how many arrive depends on timing.
     */
    private fun newQtLines(block: () -> Unit): List<String> {
        val before = qtLines().size
        block()
        settle()
        return qtLines().drop(before).filterNot { it.startsWith("onStatisticsUpdate") || it.startsWith("onAwgTunnelHealth") }
    }

    @Test
    fun qtStartsAfterConsentAndNotificationAskedOnceThenStops() {
        // Without grantAll the start opens the consent screen; after OK the activity asks for
        // notifications with request code 4, which is answered as denied here.
        activity.start(awgConfig())
        val lines = newQtLines {
            answer(true)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(4, asked.requestCode)
            activity.onRequestPermissionsResult(4, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // The bridge prints CONNECTING as 1, CONNECTED as 0 and DISCONNECTED as 2; only state
        // lines are compared.
        assertEquals(listOf("onVpnStateChanged 1 (CONNECTING)", "onVpnStateChanged 0 (CONNECTED)"), lines.filter { "StateChanged" in it })
        assertTrue(lines.any { it.startsWith("onStatus Status") })
        assertEquals(listOf("onVpnStateChanged 2 (DISCONNECTED)"), newQtLines { activity.stop() }.filter { "DISCONNECTED" in it })
        activity.start(awgConfig())
        assertEquals(listOf("onVpnPermissionRejected"), newQtLines { answer(false) })
        // Asking for notifications leaves the asked flag in the plain preferences.
        assertTrue(Prefs.prefs.getBoolean("NOTIFICATION_PERMISSION_ASKED", false))
    }

    @Test
    fun uiStopReleasesAPlainBindingAndStartBindsARunningServiceAgain() {
        grantAll()
        activity.start(awgConfig())
        settle()
        assertTrue(activity.isServiceConnected)
        // Stopping the activity drops its binding. The running-services list then names
        // AwgService, so the next start finds it and binds again, and Qt gets a CONNECTED status.
        activityController.stop()
        settle()
        assertFalse(activity.isInBoundState)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(app, AwgService::class.java) }))
        assertEquals(listOf("onStatus Status(state=CONNECTED)"), newQtLines { activityController.start() })
        activityController.destroy()
        assertFalse(activity.isInBoundState)
        // After destroy the managed binding lifetime takes no more callbacks.
        assertFalse(activity.managedControlBindingLifetime.acceptsCallbacks())
    }

    @Test
    fun managedStartCarriesItsTicketAndRefusesASecondOne() {
        grantAll()
        // startManaged returns true when it takes ticket t1; a second ticket while t1 holds is
        // refused.
        val lines = newQtLines { assertTrue(activity.startManaged("t1", "c1", awgConfig())) }
        assertTrue("onVpnStateChanged 0 (CONNECTED)" in lines)
        assertFalse(activity.startManaged("t2", "c2", awgConfig()))
        // A status event for ticket t9 and context c9, which this activity never started, must
        // produce no Qt line.
        val foreign = packToMessage(ServiceEvent.STATUS_CHANGED) {
            putStatus(Status(ProtocolState.DISCONNECTED))
            putString(MSG_MANAGED_TICKET, "t9")
            putString(MSG_HEALTH_CONTEXT_ID, "c9")
        }
        assertEquals(emptyList<String>(), newQtLines { activity.activityMessenger.send(foreign) })
        assertTrue(newQtLines { activity.inspectManaged("c1") }.single().contains(""""state":"active""""))
        val stop = newQtLines { activity.stopManaged("r1", "c1", "t1") }
        // A stop that matches both ticket and context disconnects and reports managedStoppedResult
        // with stopped true, after which the binding need not be kept.
        assertEquals(listOf("onVpnStateChanged 2 (DISCONNECTED)", "onManagedLifecycle ${managedStoppedResult("r1", "c1", true)}"), stop)
        assertFalse(activity.managedControlBindingLifetime.shouldRetainBinding())
        // A stop for an unknown context still gets exactly one reply, and its JSON has stopped
        // true.
        assertTrue(newQtLines { activity.stopManaged("r2", "c7", "t7") }.single().contains(""""stopped":true"""))
    }

    @Test
    fun deniedOrStoppedManagedStartsNeverConnect() {
        activity.startManaged("t1", "c1", awgConfig())
        answer(false)
        // Refused consent drops ticket t1, so the activity no longer accepts it.
        assertFalse(activity.managedStarts.accepts("t1"))
        assertTrue(activity.managedControlBindingLifetime.activate("t3", "c3"))
        activity.managedControlBindingLifetime.failStart("t3", "c3")

        grantAll()
        activity.startManaged("t2", "c2", awgConfig())
        // With grants given, t2's config waits in pendingManagedConfig; stopping it before it runs
        // clears it, leaves the service DISCONNECTED and reports stopped false.
        assertEquals("t2", activity.pendingManagedConfig?.first)
        val lines = newQtLines { activity.stopManaged("r2", "c2", "t2") }
        assertNull(activity.pendingManagedConfig)
        assertEquals(ProtocolState.DISCONNECTED, service.activeSession.source.state.value)
        assertTrue(lines.single { "managedStopped" in it }.contains(""""stopped":false"""))
    }

    @Test
    fun preflightReportsEachRequestOnceInTurn() {
        activity.permissionPreflight("p1")
        activity.permissionPreflight("p2")
        // p1 is running and p2 is waiting, so a second p2 is refused.
        assertFalse(activity.permissionPreflight("p2"))
        val vpnConsent = shadowOf(activity).nextStartedActivityForResult
        // Cancelling p1 opens no new screen, and the consent p1 had opened is then answered for
        // p2's turn.
        activity.cancelPermissionPreflight("p1")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity).receiveResult(vpnConsent.intent, Activity.RESULT_OK, null)
        answer(true)
        // The positive button of the dialog the activity shows is pressed; the notification
        // request with code 4 is then answered as granted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        activity.onRequestPermissionsResult(4, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.permissionPreflight("p3")
        answer(false)
        grantAll()
        activity.permissionPreflight("p4")
        ShadowVpnService.setPrepareResult(Intent("consent"))
        activity.permissionPreflight("p5")
        activity.permissionPreflight("p6")
        activityController.destroy()
        // Traced: p2 and p4 end with all granted as 0, p3 after refused consent as 1, and the
        // cancelled p1 and the p5 and p6 cut off by destroy as 2.
        assertEquals(listOf("p1 2", "p2 0", "p3 1", "p4 0", "p5 2", "p6 2"),
            qtLines().filter { it.startsWith("onPermissionPreflightResult") }.map { it.substringAfter(' ') })
    }

    @Test
    fun systemUiConnectOpensTheAppWhichStartsTheSavedProtocolsService() {
        // The saved config is Xray, so the system UI connect must start XrayService, not the AWG
        // service registered in @Before.
        Prefs.prefs.edit().putString("LAST_CONF", xrayConfig()).commit()
        grantAll()
        Robolectric.buildActivity(MayakConnectActivity::class.java, Intent(MayakLaunch.ACTION_CONNECT)).create()
        val open = shadowOf(app).nextStartedActivity
        // The same intent with an unknown token must start no service.
        Robolectric.buildActivity(AmneziaActivity::class.java, Intent(open).putExtra(MayakLaunch.EXTRA_TOKEN, "forged")).create()
        assertNull(shadowOf(app).nextStartedService)
        val connect = Robolectric.buildActivity(AmneziaActivity::class.java, open).create().get()
        val started = shadowOf(app).nextStartedService
        // The intent as issued starts XrayService with ACTION_CONNECT, and the activity moves its
        // task to the back.
        assertEquals(listOf(XrayService::class.java.name, ACTION_CONNECT), listOf(started.component?.className, started.action))
        assertTrue(shadowOf(connect).isTaskMovedToBack)
    }
}
