/*
 * Declares constants shared by the activity code: the client name, log tag, request codes, a
 * preference key, file-open settings and permission preflight results. The activity is the Qt
 * program's Android side: its public methods are the calls that Qt makes, and it binds to the VPN
 * service of the config's protocol.
 */
package org.amnezia.vpn

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.amnezia.vpn.ManagedPermissionPreflightSerial.ResultDisposition
import org.amnezia.vpn.qt.QtAndroidController
import org.amnezia.vpn.util.Log
import org.amnezia.vpn.util.Prefs
import org.json.JSONObject

/**
 * Sent as CLIENT_NAME when the activity registers with the service.
 */
const val ACTIVITY_MESSENGER_NAME = "Activity"

private const val TAG = "AmneziaActivity"

/**
 * Distinct request codes let onActivityResult and onRequestPermissionsResult tell their results
 * apart; the VPN consent code serves both the plain start path and the preflight, and the result
 * handlers choose between them by the state of activePreflight.
 */
private const val CHECK_VPN_PERMISSION_ACTION_CODE = 1
private const val CREATE_FILE_ACTION_CODE = 2
private const val OPEN_FILE_ACTION_CODE = 3
private const val CHECK_NOTIFICATION_PERMISSION_ACTION_CODE = 4

/**
 * Stored as true before the first system request, so checkNotificationPermission asks at most
 * once; after that it goes on without asking, whatever the user answered.
 */
private const val PREFS_NOTIFICATION_PERMISSION_ASKED = "NOTIFICATION_PERMISSION_ASKED"

private const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".qtprovider"
private const val KEY_PENDING_OPEN_FILE_URI = "pending_open_file_uri"
private const val OPEN_FILE_AFTER_RESUME_DELAY_MS = 400L

/**
 * Codes passed to QtAndroidController.onPermissionPreflightResult: ready when both permissions are
 * granted, denied when either is refused, unavailable when the request is cancelled, the activity
 * is destroyed or VpnService.prepare throws.
 */
private const val MAYAK_PERMISSION_PREFLIGHT_READY = 0
private const val MAYAK_PERMISSION_PREFLIGHT_DENIED = 1
private const val MAYAK_PERMISSION_PREFLIGHT_UNAVAILABLE = 2

class AmneziaActivity : Activity() {
    internal val managedControlBindingLifetime = ManagedControlBindingLifetime()
    internal val managedStarts = ManagedActivationGate()
    internal val vpnServiceMessenger = IpcMessenger("VpnService")
    /**
     * Built on first use with the main looper, so service events are handled on the main thread;
     * the same Messenger goes out as replyTo with every send.
     */
    internal val activityMessenger by lazy { Messenger(VpnServiceEventHandler(this, Looper.getMainLooper())) }
    /**
     * Reset by doUnbindService; onStart, onStop and startVpn read it to decide whether a message
     * can go to the service at once.
     */
    internal var isServiceConnected = false
    internal var isActivityStarted = false
    internal var isInBoundState = false
    internal var isWaitingStatus = true
    /** Messages for the service that wait for the binding; onServiceConnected sends them. */
    internal val pendingManagedMessages = mutableListOf<Message>()
    /** A managed start's ticket and config that wait for the binding. */
    internal var pendingManagedConfig: Pair<String, String>? = null
    /** The protocol ("awg" or "xray") whose service the activity binds. */
    internal var vpnProto: String? = null
    /**
     * Completed by qtAndroidControllerInitialized; a second complete call returns false and
     * changes nothing.
     */
    internal val qtInitialized = CompletableDeferred<Unit>()

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs a
     * launch at once when already on the main thread; onDestroy cancels the scope.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val serviceConnection = ActivityServiceConnection(this)
    /** Ticket and health context of the last managed start. */
    private var managedStartIdentity: Pair<String, String>? = null
    /**
     * The denied and granted callbacks of the one outstanding plain consent request; a second
     * check before the result comes replaces the first pair.
     */
    private var vpnPermissionCallbacks: Pair<() -> Unit, () -> Unit>? = null
    private var notificationPermissionCallback: (() -> Unit)? = null
    private val permissionRequestTokens = ManagedPermissionRequestTokens()
    private val permissionPreflightSerial = ManagedPermissionPreflightSerial()
    /**
     * The preflight that the system result handlers route to; null when none is running.
     */
    private var activePreflight: ManagedPermissionPreflight? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set from the saved config, so onStart can bind before any start; a null protocol makes
        // doBindService return without binding.
        vpnProto = configProtocol(savedVpnConfig())
        // Only on a fresh create, so an activity recreated with saved state does not replay the
        // connect intent.
        if (savedInstanceState == null) handleConnectIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        handleConnectIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        isActivityStarted = true
        // In onStart the binding is made without BIND_AUTO_CREATE, so it only reaches a running
        // service; when no bind is needed, an already connected service is told the UI is in the
        // foreground.
        if (managedControlBindingLifetime.shouldBindOnStart(isInBoundState, isServiceRunning())) doBindService()
        else if (isServiceConnected) vpnServiceMessenger.send(Action.UI_FOREGROUND, activityMessenger)
    }

    override fun onStop() {
        isActivityStarted = false
        // UI_BACKGROUND goes out before a possible unbind, because doUnbindService resets the
        // messenger, and any send after that is dropped.
        if (isServiceConnected) vpnServiceMessenger.send(Action.UI_BACKGROUND, activityMessenger)
        if (managedControlBindingLifetime.shouldUnbindForUiStop()) doUnbindService()
        super.onStop()
    }

    override fun onDestroy() {
        managedControlBindingLifetime.destroy()
        managedStarts.invalidateAll()
        activePreflight?.notificationDialog?.dismiss()
        activePreflight = null
        // Only ids that are both still reserved and still queued get UNAVAILABLE, so a request
        // already reported is not reported twice. Example: reserved {a, b}, queued {b, c} gives
        // one report, for b.
        val pending = permissionRequestTokens.abandonAll().toSet()
        permissionPreflightSerial.abandonAll().filter { it in pending }
            .forEach { QtAndroidController.onPermissionPreflightResult(it, MAYAK_PERMISSION_PREFLIGHT_UNAVAILABLE) }
        doUnbindService()
        mainScope.cancel()
        super.onDestroy()
    }

    // The calls that the Qt program makes.

    fun qtAndroidControllerInitialized() {
        qtInitialized.complete(Unit)
    }

    fun start(vpnConfig: String) {
        // A plain start clears the managed identity, so connectToVpn sends no ticket and the
        // failure paths report nothing to the managed lifetime.
        managedStartIdentity = null
        // The order is VPN consent, then the notification permission, then startVpn; on denial,
        // the report runs in mainScope.
        checkVpnPermission({ mainScope.launch { reportVpnPermissionRejected() } }) {
            checkNotificationPermission { startVpn(vpnConfig) }
        }
    }

    fun stop() {
        sendToService(packToMessage(Action.DISCONNECT))
    }

    /** Starts a managed session; false when the ticket or its context is refused. */
    fun startManaged(ticket: String, healthContextId: String, vpnConfig: String): Boolean {
        if (!managedStarts.begin(ticket)) return false
        if (!managedControlBindingLifetime.activate(ticket, healthContextId)) {
            // Undoes the begin, so the gate does not keep a start that never ran.
            managedStarts.cancel(ticket)
            return false
        }
        // Set before startManagedVpn, so connectToVpn and the failure paths can attach the ticket
        // and health context.
        managedStartIdentity = ticket to healthContextId
        startManagedVpn(ticket, vpnConfig)
        return true
    }

    fun stopManaged(stopRequestId: String, healthContextId: String, managedTicket: String) {
        val needsService = managedControlBindingLifetime.retainForStop(stopRequestId, healthContextId, managedTicket)
        // Cancelling the ticket makes managedStarts.accepts decide whether a connect still waiting
        // for consent or binding carries the ticket.
        managedStarts.cancel(managedTicket)
        managedStop(needsService, stopRequestId, healthContextId, managedTicket)
    }

    fun inspectManaged(healthContextId: String) {
        sendToService(packToMessage(Action.MANAGED_INSPECT) { putString("healthContextId", healthContextId) })
    }

    /** Checks VPN consent and the notification permission; false for a blank or pending id. */
    fun permissionPreflight(requestId: String): Boolean {
        if (!permissionRequestTokens.reserve(requestId)) return false
        // enqueue returning true means nothing is ahead, so the preflight begins now; otherwise it
        // begins when finishPreflight or a cancel hands back its id.
        if (permissionPreflightSerial.enqueue(requestId)) beginPreflight(requestId)
        return true
    }

    fun cancelPermissionPreflight(requestId: String) {
        if (!permissionRequestTokens.cancel(requestId)) return
        // Only a reserved id is reported, once, and at once, even when a system dialog is still
        // open.
        QtAndroidController.onPermissionPreflightResult(requestId, MAYAK_PERMISSION_PREFLIGHT_UNAVAILABLE)
        activePreflight?.takeIf { it.requestId == requestId }?.let {
            // The flag stops a later OK on the dialog from starting a system request.
            // activePreflight stays set while a system result is outstanding, so that result is
            // still consumed and seen as Cancelled.
            it.cancelled = true
            it.notificationDialog?.dismiss()
            it.notificationDialog = null
            if (!it.vpnResultOutstanding && !it.notificationResultOutstanding) activePreflight = null
        }
        // cancel returns the id to begin next, if any.
        permissionPreflightSerial.cancel(requestId)?.let(::beginPreflight)
    }

    // The binding and the service.

    fun doBindService(autoCreate: Boolean = false) {
        val service = vpnServiceClass(vpnProto) ?: return
        Log.d(TAG, "Bind service ${service.simpleName}")
        // isInBoundState takes the return value of bindService; without BIND_AUTO_CREATE the
        // binding waits for a service started some other way.
        isInBoundState = bindService(Intent(this, service), serviceConnection, if (autoCreate) Context.BIND_AUTO_CREATE else 0)
    }

    fun doUnbindService() {
        if (!isInBoundState) return
        // unbindService throws IllegalArgumentException for a connection it does not hold;
        // runCatching lets the state below be reset anyway.
        runCatching { unbindService(serviceConnection) }
        isInBoundState = false
        isServiceConnected = false
        vpnServiceMessenger.reset()
        isWaitingStatus = true
    }

    fun connectToVpn(config: String) {
        // The ticket is attached only while the gate still accepts it.
        val identity = managedStartIdentity?.takeIf { managedStarts.accepts(it.first) }
        vpnServiceMessenger.send(
            packToMessage(Action.CONNECT) {
                putString(MSG_VPN_CONFIG, config)
                identity?.let { (ticket, context) ->
                    putString(MSG_MANAGED_TICKET, ticket)
                    putString(MSG_HEALTH_CONTEXT_ID, context)
                }
            },
            activityMessenger
        )
    }

    /** Connects the config through the service of its protocol, binding to it first if needed. */
    fun startVpn(config: String) {
        val protocol = configProtocol(config)
        if (vpnServiceClass(protocol) == null) {
            Log.e(TAG, "MayakNet event=start_failed reason=protocol")
            // A managed start that fails here is reported to the lifetime with its ticket and
            // context.
            managedStartIdentity?.let { (ticket, context) -> managedControlBindingLifetime.failStart(ticket, context) }
            QtAndroidController.onServiceError()
            return
        }
        // Example: an xray config while bound and connected to an awg service skips this line,
        // unbinds, sets vpnProto to "xray", queues the connect and binds with auto-create to the
        // xray service.
        if (isServiceConnected && protocol == vpnProto) return connectToVpn(config)
        if (isInBoundState && protocol != vpnProto) doUnbindService()
        vpnProto = protocol
        val ticket = managedStartIdentity?.first
        // A managed config takes the single pending slot, replacing an earlier one; a plain
        // connect is appended to the message list.
        if (ticket != null) pendingManagedConfig = ticket to config
        else pendingManagedMessages.add(packToMessage(Action.CONNECT) { putString(MSG_VPN_CONFIG, config) })
        // Binds to create the service even when a binding without BIND_AUTO_CREATE is held, as
        // onStart and a lost connection make: that one waits for a service that nothing starts.
        doBindService(true)
    }

    fun consumeManagedControlResult(result: String) {
        // Text that is not JSON, or any type but managedStopped, is ignored; missing keys read as
        // "" and false.
        val json = runCatching { JSONObject(result) }.getOrNull() ?: return
        if (json.optString("type") != "managedStopped") return
        managedControlBindingLifetime.stopAcknowledged(
            json.optString("stopRequestId"),
            json.optString("healthContextId"),
            json.optBoolean("stopped"),
        )
    }

    // Permissions.

    fun checkVpnPermission(onDenied: () -> Unit, onGranted: () -> Unit) {
        // prepare returns null when consent is already given, and then onGranted runs
        // synchronously.
        val consent = VpnService.prepare(this) ?: return onGranted()
        vpnPermissionCallbacks = onDenied to onGranted
        startActivityForResult(consent, CHECK_VPN_PERMISSION_ACTION_CODE)
    }

    fun checkNotificationPermission(onGranted: () -> Unit) {
        // Below Android 13 no runtime permission exists; once asked, later calls go on without
        // asking.
        if (notificationsAllowed() || Prefs.prefs.getBoolean(PREFS_NOTIFICATION_PERMISSION_ASKED, false)) return onGranted()
        Prefs.prefs.edit().putBoolean(PREFS_NOTIFICATION_PERMISSION_ASKED, true).apply()
        notificationPermissionCallback = onGranted
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CHECK_NOTIFICATION_PERMISSION_ACTION_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CHECK_VPN_PERMISSION_ACTION_CODE) {
            val preflight = activePreflight
            // A preflight waiting on VPN consent takes this result and goes on to the notification
            // step; otherwise the plain callbacks run.
            if (preflight?.vpnResultOutstanding == true) {
                preflight.vpnResultOutstanding = false
                onPreflightResult(preflight, resultCode == RESULT_OK, ::preflightNotification)
            } else vpnPermissionCallbacks?.let { (onDenied, onGranted) ->
                vpnPermissionCallbacks = null
                if (resultCode == RESULT_OK) return onGranted()
                onDenied()
                // The lifetime is told of the denial only when the gate no longer accepts the
                // ticket.
                managedStartIdentity?.let { (ticket, context) ->
                    if (!managedStarts.accepts(ticket)) managedControlBindingLifetime.deny(ticket, context)
                }
            }
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CHECK_NOTIFICATION_PERMISSION_ACTION_CODE) return
        val preflight = activePreflight
        if (preflight?.notificationResultOutstanding == true) {
            preflight.notificationResultOutstanding = false
            // Granted finishes the preflight as ready; refused goes to finishPreflight as denied.
            onPreflightResult(preflight, grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                finishPreflight(it.requestId, MAYAK_PERMISSION_PREFLIGHT_READY)
            }
        } else notificationPermissionCallback?.let {
            notificationPermissionCallback = null
            it()
        }
    }

    private fun beginPreflight(requestId: String) {
        val preflight = ManagedPermissionPreflight(requestId)
        activePreflight = preflight
        // prepare throwing ends the preflight as unavailable; null means consent is already given,
        // so it moves to the notification step.
        val consent = runCatching { VpnService.prepare(this) }
            .getOrElse { return finishPreflight(requestId, MAYAK_PERMISSION_PREFLIGHT_UNAVAILABLE) }
            ?: return preflightNotification(preflight)
        // false means the request is no longer current, so no system dialog is shown.
        if (!permissionPreflightSerial.markSystemResultOutstanding(requestId)) return
        preflight.vpnResultOutstanding = true
        startActivityForResult(consent, CHECK_VPN_PERMISSION_ACTION_CODE)
    }

    private fun preflightNotification(preflight: ManagedPermissionPreflight) {
        val requestId = preflight.requestId
        if (notificationsAllowed()) return finishPreflight(requestId, MAYAK_PERMISSION_PREFLIGHT_READY)
        // The dialog explains the request before the system prompt; setCancelable(false) means
        // only its buttons close it, and Cancel ends as denied without a system prompt.
        preflight.notificationDialog = AlertDialog.Builder(this)
            .setMessage("Разрешите уведомления: в них видно состояние VPN и готовые обновления.")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                preflight.notificationDialog = null
                if (!preflight.cancelled && permissionPreflightSerial.markSystemResultOutstanding(requestId)) {
                    preflight.notificationResultOutstanding = true
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CHECK_NOTIFICATION_PERMISSION_ACTION_CODE)
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                preflight.notificationDialog = null
                finishPreflight(requestId, MAYAK_PERMISSION_PREFLIGHT_DENIED)
            }
            .setCancelable(false)
            .show()
    }

    private fun onPreflightResult(
        preflight: ManagedPermissionPreflight,
        granted: Boolean,
        next: (ManagedPermissionPreflight) -> Unit,
    ) {
        // The disposition tells whether the result belongs to the current request, to one
        // cancelled and already reported (clear it and begin the next), or to a stale one
        // (ignore).
        val callback = permissionPreflightSerial.consumeSystemResult(preflight.requestId)
        when (callback.disposition) {
            ResultDisposition.Current ->
                if (granted) next(preflight) else finishPreflight(preflight.requestId, MAYAK_PERMISSION_PREFLIGHT_DENIED)
            ResultDisposition.Cancelled -> {
                activePreflight = null
                callback.nextRequestId?.let(::beginPreflight)
            }
            ResultDisposition.Stale -> Unit
        }
    }

    private fun finishPreflight(requestId: String, result: Int) {
        if (activePreflight?.requestId == requestId) activePreflight = null
        // Reported only if the id was still reserved, so a cancelled request is not reported
        // again; then the next queued request begins.
        if (permissionRequestTokens.complete(requestId)) QtAndroidController.onPermissionPreflightResult(requestId, result)
        permissionPreflightSerial.finish(requestId)?.let(::beginPreflight)
    }

    private fun notificationsAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun handleConnectIntent(intent: Intent?) {
        // Acts only on the connect action with its flag set and a token equal to
        // MayakLaunch.launchToken.
        if (intent?.action != MayakLaunch.ACTION_CONNECT || !intent.getBooleanExtra(MayakLaunch.EXTRA_CONNECT, false)) return
        if (intent.getStringExtra(MayakLaunch.EXTRA_TOKEN) != MayakLaunch.launchToken) {
            Log.w(TAG, "MayakNet event=connect_request accepted=0")
            return
        }
        val background = intent.getBooleanExtra(MayakLaunch.EXTRA_BACKGROUND, false)
        checkVpnPermission({ Log.i(TAG, "MayakNet event=connect_request consent=denied") }) {
            val service = vpnServiceClass(configProtocol(savedVpnConfig()))
                ?: return@checkVpnPermission Log.w(TAG, "MayakNet event=connect_request config=none")
            Log.i(TAG, "MayakNet event=connect_request accepted=1 background=${if (background) 1 else 0}")
            // The service is chosen from the saved config; with the background flag the task then
            // moves behind other apps.
            ContextCompat.startForegroundService(this, Intent(this, service).setAction(ACTION_CONNECT))
            if (background) moveTaskToBack(true)
        }
    }

    @Suppress("DEPRECATION")
    private fun isServiceRunning(): Boolean {
        val service = vpnServiceClass(vpnProto) ?: return false
        // The service counts as running when a running service has the class name of the service
        // for vpnProto.
        return (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == service.name }
    }
}
