/*
 * Holds the service's shared constants: watchdog and health timing values, stored-preference keys,
 * stop and update timeouts, and the action and message keys exchanged with clients. The service
 * runs one protocol session at a time for its bound clients, start intents and the system.
 */
package org.amnezia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import java.net.InetAddress
import java.net.NetworkInterface
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.amnezia.vpn.protocol.Protocol
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.Status
import org.amnezia.vpn.protocol.putStatistics
import org.amnezia.vpn.protocol.putStatus
import org.amnezia.vpn.protocol.wireguard.Wireguard
import org.amnezia.vpn.protocol.xray.Xray
import org.amnezia.vpn.util.Log
import org.amnezia.vpn.util.Prefs
import org.json.JSONObject

private const val TAG = "AmneziaVpnService"
private const val WATCHDOG_TICK_MS = 1_000L
/**
 * Successive backoff steps; any index past the third entry is out of bounds, so code stepping
 * through it must stop at the last one.
 */
private val WATCHDOG_BACKOFF_MS =
    longArrayOf(10_000L, 30_000L, 60_000L)
private const val WATCHDOG_NO_HANDSHAKE_MS = 25_000L
private const val WATCHDOG_HANDSHAKE_AGE_MS = 140_000L
private const val WATCHDOG_RX_STALE_MS = 20_000L
private const val WATCHDOG_NETWORK_LOST_EXPIRY_MS = 60_000L
private const val WATCHDOG_RX_STALE_AFTER_NETWORK_MS = 8_000L
private const val WATCHDOG_RECENT_NETWORK_MS = 20_000L
private const val WATCHDOG_FAILOVER_AFTER_ATTEMPTS = 2
private const val WATCHDOG_FAILOVER_REPEAT_MS = 120_000L
private const val RESUME_PROOF_MS = 30_000L
private const val HIDDEN_CONNECT_HEALTH_MS = 30_000L
private const val XRAY_HEALTH_PEER = "78726179"
private const val PREFS_CONFIG_KEY = "LAST_CONF"
private const val PREFS_SERVER_NAME = "LAST_SERVER_NAME"
private const val PREFS_SERVER_INDEX = "LAST_SERVER_INDEX"
private const val STOP_SERVICE_TIMEOUT = 5000L
private const val DISCONNECT_TIMEOUT = 5000L
private const val STATUS_HEALTH_UPDATE_TIMEOUT = 1000L
private const val TRAFFIC_STATS_UPDATE_TIMEOUT = 1000L
/**
 * These public keys are matched as plain strings by both sides, so changing a value breaks any
 * sender or receiver still using the old one.
 */
const val ACTION_CONNECT = "org.amnezia.vpn.action.connect"
const val ACTION_DISCONNECT = "org.amnezia.vpn.action.disconnect"
const val MSG_VPN_CONFIG = "VPN_CONFIG"
const val MSG_MANAGED_TICKET = "MANAGED_TICKET"
const val MSG_MANAGED_RESULT = "MANAGED_RESULT"
const val MSG_CLIENT_NAME = "CLIENT_NAME"
const val MSG_ERROR = "ERROR"
const val MSG_SAVE_LOGS = "SAVE_LOGS"
const val MSG_AWG_TUNNEL_HEALTH = "AWG_TUNNEL_HEALTH"
const val MSG_HEALTH_CONTEXT_ID = "HEALTH_CONTEXT_ID"

const val AFTER_PERMISSION_CHECK = "AFTER_PERMISSION_CHECK"
/**
 * File-private, so checkExitAgent repeats the same literal; change both together.
 */
private const val XRAY_LOCAL_ADDRESS = "10.0.42.2"

private const val NOTIFICATION_CHANNEL_ID = "org.amnezia.vpn.service"
private const val NOTIFICATION_ID = 1337

/** The config that the last connect saved under LAST_CONF, or null. */
internal fun savedVpnConfig(): String? = Prefs.prefs.getString(PREFS_CONFIG_KEY, null)

/** The config's "protocol" field, or null when the config does not parse. */
internal fun configProtocol(config: String?): String? =
    runCatching { JSONObject(config!!).getString("protocol") }.getOrNull()

/** The service that runs a protocol ("awg" or "xray"), or null for any other. */
internal fun vpnServiceClass(protocol: String?): Class<out AmneziaVpnService>? = when (protocol) {
    "awg" -> AwgService::class.java
    "xray" -> XrayService::class.java
    else -> null
}

/** The callback of a reconnect: a failure goes through onError for the active session. */
internal fun reconnectCallback(service: AmneziaVpnService): (Throwable?) -> Unit = { error ->
    if (error != null) {
        service.mainScope.launch { service.onError(service.activeSession, error.message ?: error.javaClass.simpleName) }
    }
}

open class AmneziaVpnService : VpnService() {
    /** One connection attempt: its state cell with the managed identity, and its protocol. */
    class ConnectionSession internal constructor(
        internal val source: ManagedProtocolState<ProtocolState>,
        val protocol: Protocol?,
    )

    internal val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal var activeSession = ConnectionSession(ManagedProtocolState("", "", ProtocolState.DISCONNECTED), null)
        private set
    internal var connectionJob: Job? = null
    internal var activeControlIdentity = ""
    internal var activeManagedTicket = ""
    internal val clientMessengers = ClientMessengers()

    private var disconnectionJob: Job? = null
    private var recoveryJob: Job? = null
    private var statusJob: Job? = null
    private var statisticsJob: Job? = null
    private var heartbeatJob: Job? = null
    private var healthJob: Job? = null
    private var defaultNetworkLost = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val messenger by lazy { Messenger(Handler(Looper.getMainLooper(), ::handleAction)) }
    private val liveConnect: () -> Boolean = { connectSaved() }
    private val liveFailover: (String) -> Boolean = { context -> failover(context) }

    override fun onCreate() {
        super.onCreate()
        val lost = onCreateDefaultNetworkLost()
        val validated = onCreateManagedUnderlyingValidated()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) = lost()

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) validated()
            }
        }.also {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(it, Handler(Looper.getMainLooper()))
        }
        MayakLaunch.liveConnect = liveConnect
        MayakLaunch.liveFailover = liveFailover
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        val config = when (intent?.action) {
            ACTION_CONNECT -> savedVpnConfig()
            MayakResume.ACTION_RESUME_AFTER_UPDATE -> MayakResume.takeConfig(this, MayakResume.kindOf(this))
            else -> null
        }
        Log.i(TAG, "MayakNet event=service_start action=${intent?.action} config=${if (config != null) 1 else 0}")
        if (config != null) connect(config) else disconnect()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else messenger.binder

    override fun onRevoke() {
        mainScope.launch { onRevoke(activeSession) }
    }

    override fun onDestroy() {
        if (MayakLaunch.liveConnect === liveConnect) MayakLaunch.liveConnect = null
        if (MayakLaunch.liveFailover === liveFailover) MayakLaunch.liveFailover = null
        networkCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        runCatching { activeSession.protocol?.stopVpn() }
        mainScope.cancel()
        super.onDestroy()
    }

    private fun handleAction(msg: Message): Boolean {
        val action = Action.entries.getOrNull(msg.what) ?: return false
        val data = msg.data
        Log.d(TAG, "Handle action: $action")
        when (action) {
            Action.REGISTER_CLIENT -> msg.replyTo?.let { clientMessengers.add(data.getString(MSG_CLIENT_NAME).orEmpty(), it) }
            Action.UI_FOREGROUND -> startSendingStatistics()
            Action.UI_BACKGROUND -> statisticsJob?.cancel()
            Action.REQUEST_STATUS -> clientMessengers.send {
                packToMessage(ServiceEvent.STATUS) { putStatus(Status(activeSession.source.state.value)) }
            }
            Action.CONNECT -> data.getString(MSG_VPN_CONFIG)?.let {
                connect(it, data.getString(MSG_MANAGED_TICKET).orEmpty(), data.getString(MSG_HEALTH_CONTEXT_ID).orEmpty())
            }
            Action.DISCONNECT -> disconnect()
            Action.MANAGED_STOP -> managedStopRequest(data)
            Action.MANAGED_INSPECT -> managedInspectRequest(data)
        }
        return true
    }

    private fun connect(config: String, ticket: String = "", healthContextId: String = "") {
        val previous = activeSession
        connectionJob?.cancel()
        stopSessionJobs()
        val protocol: Protocol = if (this is XrayService) Xray(XRAY_LOCAL_ADDRESS) else Wireguard(healthContextId)
        val session = ConnectionSession(ManagedProtocolState(ticket, healthContextId, ProtocolState.CONNECTING), protocol)
        activeSession = session
        activeManagedTicket = session.source.identity.ticket.orEmpty()
        activeControlIdentity = session.source.identity.context.orEmpty()
        statusJob?.cancel()
        statusJob = mainScope.launch { session.source.state.collect { sendStatus(session, it) } }
        val json = runCatching { JSONObject(config) }.getOrNull()
        Prefs.prefs.edit().putString(PREFS_CONFIG_KEY, config).apply()
        MayakLaunch.markManagedConfig(this, json?.optBoolean("managedRequired") == true)
        connectionJob = mainScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    previous.protocol?.stopVpn()
                    protocol.startVpn(json ?: throw IllegalArgumentException("config is not a JSON object"), Builder(), ::protect)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "MayakNet event=connect_failed reason=${e.message}")
                onError(session, e.message ?: e.javaClass.simpleName)
                disconnect()
                return@launch
            }
            session.source.state.value = ProtocolState.CONNECTED
            if (protocol is Xray) MayakLaunch.markManagedXray(this@AmneziaVpnService, activeControlIdentity.isNotBlank())
            val kind = MayakResume.kindOf(this@AmneziaVpnService)
            MayakResume.saveConnected(this@AmneziaVpnService, kind, config)
            heartbeatJob = launch {
                while (true) {
                    delay(MayakResume.HEARTBEAT_MS)
                    MayakResume.heartbeat(this@AmneziaVpnService, kind)
                }
            }
            if (protocol is Wireguard) launchAwgHealthSending(protocol)
        }
    }

    fun disconnect() {
        val session = activeSession
        connectionJob?.cancel()
        stopSessionJobs()
        disconnectionJob = mainScope.launch {
            session.source.state.value = ProtocolState.DISCONNECTING
            withContext(Dispatchers.IO) { session.protocol?.stopVpn() }
            session.source.state.value = ProtocolState.DISCONNECTED
            // A session started meanwhile keeps the service, its jobs and its markers.
            if (session.source.isCurrent(activeSession.source)) {
                activeControlIdentity = ""
                activeManagedTicket = ""
                if (session.protocol is Xray) MayakLaunch.markManagedXray(this@AmneziaVpnService, false)
                finishDisconnected()
            }
        }
    }

    fun xrayInterfaceName(): String? {
        val address = InetAddress.getByName(XRAY_LOCAL_ADDRESS)
        return NetworkInterface.getNetworkInterfaces()?.toList()
            ?.firstOrNull { address in it.inetAddresses.toList() }?.name
    }

    /** True when no protocol is known for the active session. */
    fun isUnknown(): Boolean = activeSession.protocol == null

    fun launchAwgHealthSending(protocol: Wireguard) {
        healthJob?.cancel()
        val activation = protocol.healthActivation ?: return
        val gate = protocol.publicationGate
        healthJob = mainScope.launch {
            while (gate.isCurrent(activation)) {
                val health = withContext(Dispatchers.IO) { protocol.tunnelHealth(activation) }
                gate.publishIfCurrent(activation, { health != null && gate.accepts(health) }) {
                    clientMessengers.send {
                        packToMessage(ServiceEvent.AWG_HEALTH_UPDATE) { putString(MSG_AWG_TUNNEL_HEALTH, health!!.toJsonString()) }
                    }
                }
                delay(STATUS_HEALTH_UPDATE_TIMEOUT)
            }
        }
    }

    fun onDefaultNetworkLost() {
        defaultNetworkLost = true
        Log.i(TAG, "MayakNet event=default_network_lost")
    }

    fun onManagedUnderlyingValidated() {
        if (!defaultNetworkLost) return
        defaultNetworkLost = false
        val session = activeSession
        if (session.source.state.value != ProtocolState.CONNECTED) return
        Log.i(TAG, "MayakNet event=underlying_validated")
        val wireguard = session.protocol as? Wireguard
        if (wireguard != null && activeControlIdentity.isNotBlank()) recover(wireguard, session, "network")
        else mainScope.launch(Dispatchers.IO) { reconnect(session) }
    }

    private fun recover(protocol: Wireguard, session: ConnectionSession, origin: String) {
        val done = Job()
        recoveryJob = done
        replaceManagedBackend(protocol, activeControlIdentity, session, origin, SystemClock.elapsedRealtime()) { applied ->
            done.complete()
            if (applied) launchAwgHealthSending(protocol)
        }
    }

    private fun failover(context: String): Boolean {
        val wireguard = activeSession.protocol as? Wireguard ?: return false
        if (context.isBlank() || context != activeControlIdentity) return false
        if (activeSession.source.state.value != ProtocolState.CONNECTED) return false
        recover(wireguard, activeSession, "failover")
        return true
    }

    private fun connectSaved(): Boolean {
        val state = activeSession.source.state.value
        if (state == ProtocolState.CONNECTED || state == ProtocolState.CONNECTING) return true
        val config = savedVpnConfig()?.takeIf { vpnServiceClass(configProtocol(it)) == javaClass } ?: return false
        connect(config)
        return true
    }

    private fun managedStopRequest(data: Bundle) {
        val stopRequestId = data.getString("stopRequestId").orEmpty()
        val healthContextId = data.getString("healthContextId").orEmpty()
        val owned = healthContextId.isNotBlank() && healthContextId == activeControlIdentity
        val session = activeSession
        val stopped = Ref.BooleanRef()
        mainScope.launch {
            managedStop(if (owned) connectionJob else null, disconnectionJob, recoveryJob, session, healthContextId, stopped)
            if (stopped.element) {
                // Lets the state collector send DISCONNECTED before the result.
                yield()
                if (session.source.isCurrent(activeSession.source)) finishDisconnected()
            }
            sendManagedResult(managedStoppedResult(stopRequestId, healthContextId, stopped.element))
        }
    }

    private fun managedInspectRequest(data: Bundle) {
        val healthContextId = data.getString("healthContextId").orEmpty()
        val state = Ref.ObjectRef<String?>()
        val session = activeSession
        // An inspection only looks: it leaves a connection in progress running.
        mainScope.launch {
            managedInspect(null, session, state)
            sendManagedResult(
                JSONObject()
                    .put("type", "managedInspected")
                    .put("owner", "MayakVpnAwgLifecycleV1")
                    .put("healthContextId", healthContextId)
                    .put("state", state.element ?: "unknown")
                    .toString()
            )
        }
    }

    private fun sendManagedResult(result: String) {
        clientMessengers.send { packToMessage(ServiceEvent.MANAGED_RESULT) { putString(MSG_MANAGED_RESULT, result) } }
    }

    private fun sendStatus(session: ConnectionSession, state: ProtocolState) {
        clientMessengers.send {
            packToMessage(ServiceEvent.STATUS_CHANGED) {
                putStatus(Status(state))
                putStatusIdentity(session.source.identity)
            }
        }
    }

    private fun startSendingStatistics() {
        statisticsJob?.cancel()
        statisticsJob = mainScope.launch {
            while (true) {
                val protocol = activeSession.protocol
                if (protocol != null && activeSession.source.state.value == ProtocolState.CONNECTED) {
                    val statistics = withContext(Dispatchers.IO) { protocol.statistics }
                    clientMessengers.send { packToMessage(ServiceEvent.STATISTICS_UPDATE) { putStatistics(statistics) } }
                }
                delay(TRAFFIC_STATS_UPDATE_TIMEOUT)
            }
        }
    }

    private fun stopSessionJobs() {
        heartbeatJob?.cancel()
        healthJob?.cancel()
    }

    private fun finishDisconnected() {
        stopSessionJobs()
        MayakResume.clear(this, MayakResume.kindOf(this))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("VPN")
            .setOngoing(true)
            .build()
    }
}
