/*
 * Handles the Android binding callbacks for the VPN service and keeps the activity's connection
 * state in step with them. On connect it wraps the binder in a messenger, registers the activity
 * as a client and reports foreground or background. It then sends queued managed messages, a
 * pending managed config and, if one is awaited, a status request. Loss, death or a null binding
 * clears state and tells Qt. Each callback is ignored once the binding lifetime stops accepting
 * callbacks.
 */
package org.amnezia.vpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import org.amnezia.vpn.qt.QtAndroidController
import org.amnezia.vpn.util.Log

class ActivityServiceConnection(private val activity: AmneziaActivity) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (!activity.managedControlBindingLifetime.acceptsCallbacks()) return
        Log.d("AmneziaActivity", "Service ${name?.flattenToString()} was connected")
        activity.vpnServiceMessenger.set(Messenger(service))

        // Registration is sent before isServiceConnected is set and before any queued message goes
        // out.
        activity.vpnServiceMessenger.send(
            packToMessage(Action.REGISTER_CLIENT) {
                putString(MSG_CLIENT_NAME, ACTIVITY_MESSENGER_NAME)
            },
            activity.activityMessenger
        )

        activity.isServiceConnected = true
        activity.vpnServiceMessenger.send(
            action = if (activity.isActivityStarted) Action.UI_FOREGROUND else Action.UI_BACKGROUND,
            replyTo = activity.activityMessenger
        )
        // The queue is copied and then cleared before sending, so the loop works on a snapshot and
        // the list starts empty again.
        val pendingMessages = activity.pendingManagedMessages.toList()
        activity.pendingManagedMessages.clear()
        pendingMessages.forEach { pending ->
            activity.vpnServiceMessenger.send(pending, activity.activityMessenger)
        }
        // The pending config is cleared before its ticket is checked, so a stale or cancelled
        // ticket drops the config for good.
        activity.pendingManagedConfig?.let { (ticket, config) ->
            activity.pendingManagedConfig = null
            if (activity.managedStarts.accepts(ticket)) activity.connectToVpn(config)
        }
        if (activity.isWaitingStatus) activity.vpnServiceMessenger.send(Action.REQUEST_STATUS, activity.activityMessenger)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (!activity.managedControlBindingLifetime.acceptsCallbacks()) return
        Log.w("AmneziaActivity", "Service ${name?.flattenToString()} was unexpectedly disconnected")
        activity.managedControlBindingLifetime.serviceLost()
        activity.isServiceConnected = false
        activity.vpnServiceMessenger.reset()
        activity.isWaitingStatus = true
        QtAndroidController.onServiceDisconnected()

        // A started activity binds again at once, and a stopped one releases the binding.
        if (!activity.isActivityStarted) {
            activity.doUnbindService()
        } else {
            activity.doBindService()
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        if (!activity.managedControlBindingLifetime.acceptsCallbacks()) return
        Log.w("AmneziaActivity", "Binding to the ${name?.flattenToString()} unexpectedly died")
        activity.doUnbindService()
        activity.managedControlBindingLifetime.serviceLost()
        QtAndroidController.onServiceDisconnected()

        // After a dead binding the activity unbinds first and then always binds again, whether it
        // is started or not.
        activity.doBindService()
    }

    override fun onNullBinding(name: ComponentName?) {
        if (!activity.managedControlBindingLifetime.acceptsCallbacks()) return
        Log.w("AmneziaActivity", "Service ${name?.flattenToString()} returned a null binding")
        activity.doUnbindService()
        activity.managedControlBindingLifetime.serviceLost()
        QtAndroidController.onServiceDisconnected()
    }
}
