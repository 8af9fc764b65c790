/*
 * Handles messages the VPN service sends back to the activity. Each what code is mapped to a
 * ServiceEvent by ordinal, and the data is passed on to Qt. Status changes and errors go through
 * the binding lifetime's acceptStatus with the message's managed ticket and health context. They
 * may release the binding while the activity is stopped. Every message is dropped once the
 * lifetime stops accepting callbacks.
 */
package org.amnezia.vpn

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.amnezia.vpn.protocol.getStatistics
import org.amnezia.vpn.protocol.getStatus
import org.amnezia.vpn.qt.QtAndroidController
import org.amnezia.vpn.util.Log

class VpnServiceEventHandler(
    private val activity: AmneziaActivity,
    looper: Looper
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        if (!activity.managedControlBindingLifetime.acceptsCallbacks()) return
        val entries = ServiceEvent.entries
        // what is an index into ServiceEvent.entries, so both sides depend on the same enum order;
        // a value such as -1 or entries.size throws.
        if (msg.what < 0 || msg.what >= entries.size) {
            throw IllegalArgumentException("IPC action or event not found for the message: $msg")
        }
        val event = entries[msg.what]
        Log.d("AmneziaActivity", "Handle event: $event")

        when (event) {
            ServiceEvent.STATUS_CHANGED -> {
                val status = msg.data?.getStatus() ?: return
                val (state) = status
                Log.d("AmneziaActivity", "Handle protocol state: $state")
                // The state is matched by name, ignoring case, and the result is passed to
                // acceptStatus as the disconnect flag.
                val disconnected = state.toString().equals("DISCONNECTED", ignoreCase = true)
                val ticket = msg.data?.getString(MSG_MANAGED_TICKET)
                val healthContext = msg.data?.getString(MSG_HEALTH_CONTEXT_ID)
                if (activity.managedControlBindingLifetime.acceptStatus(ticket, healthContext, disconnected)) {
                    // The binding is released only while the activity is stopped and the lifetime
                    // does not ask to keep it.
                    if (!activity.isActivityStarted && !activity.managedControlBindingLifetime.shouldRetainBinding()) {
                        activity.doUnbindService()
                    }
                    QtAndroidController.onVpnStateChanged(state.ordinal)
                }
            }

            ServiceEvent.STATUS -> {
                // A STATUS reply also starts a pending managed config when the service is
                // connected, even if no status was awaited.
                if (activity.isServiceConnected) {
                    activity.pendingManagedConfig?.let { (ticket, config) ->
                        activity.pendingManagedConfig = null
                        if (activity.managedStarts.accepts(ticket)) activity.connectToVpn(config)
                    }
                }
                // Qt receives only the first status after isWaitingStatus was set, and later
                // STATUS messages are ignored.
                if (!activity.isWaitingStatus) return

                activity.isWaitingStatus = false
                msg.data?.getStatus()?.let { QtAndroidController.onStatus(it) }
            }

            ServiceEvent.STATISTICS_UPDATE -> {
                msg.data?.getStatistics()?.let { (receivedBytes, sentBytes) ->
                    QtAndroidController.onStatisticsUpdate(receivedBytes, sentBytes)
                }
            }

            ServiceEvent.AWG_HEALTH_UPDATE -> {
                msg.data?.getString(MSG_AWG_TUNNEL_HEALTH)?.let(QtAndroidController::onAwgTunnelHealth)
            }

            ServiceEvent.MANAGED_RESULT -> {
                msg.data?.getString(MSG_MANAGED_RESULT)?.let { result ->
                    activity.consumeManagedControlResult(result)
                    QtAndroidController.onManagedLifecycle(result)
                }
            }

            ServiceEvent.ERROR -> {
                // An error counts as a disconnect for acceptStatus and is ignored when the ticket
                // or health context is not accepted.
                if (!activity.managedControlBindingLifetime.acceptStatus(
                        msg.data?.getString(MSG_MANAGED_TICKET),
                        msg.data?.getString(MSG_HEALTH_CONTEXT_ID),
                        true
                    )
                ) return
                msg.data?.getString(MSG_ERROR)?.let {
                    Log.e("AmneziaActivity", "From VpnService: $it")
                }
                activity.managedControlBindingLifetime.serviceLost()
                QtAndroidController.onServiceError()

                if (!activity.isActivityStarted) {
                    activity.doUnbindService()
                }
            }
        }
    }
}
