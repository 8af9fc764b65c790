/*
 * Stops a managed VPN session, either answering Qt directly or forwarding a stop request to the
 * VPN service. The service side stops the active managed connection and reports through a boolean
 * reference whether it stopped. The given connection job is cancelled first, then an earlier
 * disconnection and a recovery job are awaited, so the stop runs after them. Nothing happens if
 * the session or the control identity changed during those waits.
 */
package org.amnezia.vpn

import android.os.Message
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import org.amnezia.vpn.AmneziaVpnService.ConnectionSession
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.protocol.xray.Xray
import org.amnezia.vpn.qt.QtAndroidController
import org.json.JSONObject

internal fun AmneziaActivity.managedStop(
    needsService: Boolean,
    stopRequestId: String,
    healthContextId: String,
    managedTicket: String
) {
    // When no service is needed, a managedStopped result with stopped set to true is built here
    // and sent straight to Qt.
    if (!needsService) {
        QtAndroidController.onManagedLifecycle(managedStoppedResult(stopRequestId, healthContextId, true))
    } else {
        val stopMessage = packToMessage(Action.MANAGED_STOP) {
            putString("stopRequestId", stopRequestId)
            putString("healthContextId", healthContextId)
            putString("managedTicket", managedTicket)
        }
        sendToService(stopMessage)
    }
}

internal fun AmneziaActivity.sendToService(message: Message) {
    // If the service is not connected, the message is queued, and a bind starts only if none
    // is under way and a protocol is set; onServiceConnected sends the queue later.
    if (isServiceConnected) vpnServiceMessenger.send(message, activityMessenger)
    else {
        pendingManagedMessages.add(message)
        if (!isInBoundState && vpnProto != null) doBindService(true)
    }
}

/** The managedStopped result that Qt receives for a stop request. */
internal fun managedStoppedResult(stopRequestId: String, healthContextId: String, stopped: Boolean): String =
    JSONObject()
        .put("type", "managedStopped")
        .put("owner", "MayakVpnAwgLifecycleV1")
        .put("stopRequestId", stopRequestId)
        .put("healthContextId", healthContextId)
        .put("stopped", stopped)
        .toString()

internal suspend fun AmneziaVpnService.managedStop(
    connectionToCancel: Job?,
    previousDisconnection: Job?,
    recoveryToFinish: Job?,
    session: ConnectionSession,
    identity: String,
    stopped: Ref.BooleanRef,
) {
    connectionToCancel?.cancelAndJoin()
    if (connectionJob == connectionToCancel) connectionJob = null
    previousDisconnection?.join()
    recoveryToFinish?.join()
    if (!session.source.isCurrent(activeSession.source) || identity != activeControlIdentity) return
    when (val protocol = session.protocol) {
        is Wireguard -> stopped.element = protocol.managedStopAndConfirm()
        is Xray -> {
            protocol.stopVpn()
            // Poll until the Xray tunnel interface is gone
            while (xrayInterfaceName() != null) { delay(100) }
            MayakLaunch.markManagedXray(this, false)
            stopped.element = true
        }
        else -> stopped.element = false
    }
    // On success the state becomes DISCONNECTED and the identity and ticket are emptied, so later
    // stop calls for the old identity fail the check above.
    if (stopped.element) {
        session.source.state.value = ProtocolState.DISCONNECTED
        activeControlIdentity = ""
        activeManagedTicket = ""
    }
}
