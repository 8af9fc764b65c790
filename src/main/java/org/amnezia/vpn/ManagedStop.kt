/*
 * Stops a managed VPN session, either answering Qt directly or forwarding a stop request to the
 * VPN service.
 */
package org.amnezia.vpn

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
        val result = JSONObject()
            .put("type", "managedStopped")
            .put("owner", "MayakVpnAwgLifecycleV1")
            .put("stopRequestId", stopRequestId)
            .put("healthContextId", healthContextId)
            .put("stopped", true)
            .toString()
        QtAndroidController.onManagedLifecycle(result)
    } else {
        val stopMessage = packToMessage(Action.MANAGED_STOP) {
            putString("stopRequestId", stopRequestId)
            putString("healthContextId", healthContextId)
            putString("managedTicket", managedTicket)
        }
        // If the service is not connected, the message is queued, and a bind starts only if none
        // is under way and a protocol is set; onServiceConnected sends the queue later.
        if (isServiceConnected) vpnServiceMessenger.send(stopMessage, activityMessenger)
        else {
            @Suppress("DEPRECATION") pendingManagedMessages.add(stopMessage)
            if (!isInBoundState && vpnProto != null) doBindService(true)
        }
    }
}
