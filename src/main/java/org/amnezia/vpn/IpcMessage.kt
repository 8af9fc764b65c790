/*
 * The messages that cross the Binder between the activity and the VPN service: an IpcMessage is
 * sent as a Message whose what is its enum ordinal, with its data in the bundle. IpcMessenger holds
 * the messenger of the other side, and ClientMessengers the service's registered clients.
 */
package org.amnezia.vpn

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import org.amnezia.vpn.util.Log

interface IpcMessage

enum class Action : IpcMessage {
    REGISTER_CLIENT,
    UI_FOREGROUND,
    UI_BACKGROUND,
    REQUEST_STATUS,
    CONNECT,
    DISCONNECT,
    MANAGED_STOP,
    MANAGED_INSPECT,
}

fun packToMessage(msg: IpcMessage, data: Bundle.() -> Unit = {}): Message =
    Message.obtain(null, (msg as Enum<*>).ordinal).apply { this.data = Bundle().apply(data) }

class IpcMessenger(private val name: String) {
    private var messenger: Messenger? = null

    fun set(messenger: Messenger) {
        this.messenger = messenger
    }

    fun reset() {
        messenger = null
    }

    fun send(msg: Message, replyTo: Messenger? = null) {
        val target = messenger ?: return
        msg.replyTo = replyTo
        try {
            target.send(msg)
        } catch (e: RemoteException) {
            Log.w("IpcMessenger", "MayakNet event=ipc_send_failed to=$name")
        }
    }

    fun send(action: IpcMessage, replyTo: Messenger? = null) = send(packToMessage(action), replyTo)
}

class ClientMessengers {
    private val clients = LinkedHashMap<String, IpcMessenger>()

    fun add(name: String, messenger: Messenger) {
        clients.getOrPut(name) { IpcMessenger(name) }.set(messenger)
    }

    /** Sends a fresh message from [message] to every registered client. */
    fun send(message: () -> Message) {
        clients.values.forEach { it.send(message()) }
    }
}
