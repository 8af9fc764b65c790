/*
 * What the tests share: running the main looper beside the IO threads, configs, and a bound
 * client of a VPN service that keeps every event the service sends.
 */
package org.amnezia.vpn

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import java.time.Duration
import java.util.Base64
import kotlin.random.Random
import org.amnezia.vpn.protocol.getStatus
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper for the given Robolectric time while the IO threads get real time. */
fun settle(millis: Long = 300) {
    // At least 20 rounds run, so the default 300 ms still gives 1 s of looper time. Each round
    // sleeps 25 ms of real time for the IO threads, then runs 50 ms of looper time; settle(3000)
    // gives 60 rounds, 3 s of looper time and about 1.5 s of real sleep.
    repeat((millis / 50).toInt().coerceAtLeast(20)) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/**
 * 32 random bytes in Base64, the length of a WireGuard key.
 */
fun key(): String = Base64.getEncoder().encodeToString(Random.nextBytes(32))

/**
 * Lowercase hex with two digits for each byte.
 */
fun hex(base64: String) = Base64.getDecoder().decode(base64).joinToString("") { "%02x".format(it) }

/**
 * One peer key shared by every config made in a test run.
 */
val PEER = key()

/**
 * privateKey can be overridden to give a key the service rejects; managed sets managedRequired.
 */
fun awgConfig(managed: Boolean = false, privateKey: String = key()): String = JSONObject()
    .put("protocol", "awg").put("managedRequired", managed)
    .put("awg", JSONObject().put("privateKey", privateKey).put("address", "10.8.0.2/24").put("jc", 3)
        .put("peer", JSONObject().put("publicKey", PEER).put("endpoint", "203.0.113.10:51820")
            .put("allowedIps", JSONArray().put("0.0.0.0/0"))))
    .toString()

fun xrayConfig(outbounds: JSONArray = JSONArray().put(JSONObject().put("protocol", "vless"))): String = JSONObject()
    .put("protocol", "xray")
    .put("xray", JSONObject().put("inbounds", JSONArray().put(JSONObject().put("protocol", "socks"))).put("outbounds", outbounds))
    .toString()

/**
 * Every message the Qt bridge logged, in order.
 */
fun qtLines(): List<String> = ShadowLog.getLogsForTag("QtAndroidController").map { it.msg }

/** A client bound to a created service, as the activity is. */
class ServiceClient<T : AmneziaVpnService>(type: Class<T>) {
    val controller = Robolectric.buildService(type).create()
    val service: T = controller.get()
    val events = mutableListOf<Pair<ServiceEvent, Bundle>>()
    /**
     * The data is copied because the message can be recycled after handling; what is taken as the
     * ordinal of the ServiceEvent.
     */
    private val replyTo = Messenger(Handler(Looper.getMainLooper()) { events += ServiceEvent.entries[it.what] to Bundle(it.data); true })
    private val target = Messenger(service.onBind(Intent()))

    init {
        // Every client first registers under the name test.
        send(Action.REGISTER_CLIENT) { putString(MSG_CLIENT_NAME, "test") }
    }

    /**
     * Each send waits with settle(millis), so the replies are recorded before the caller reads
     * events.
     */
    fun send(action: Action, millis: Long = 300, data: Bundle.() -> Unit = {}) {
        target.send(packToMessage(action, data).apply { replyTo = this@ServiceClient.replyTo })
        settle(millis)
    }

    fun connect(config: String, ticket: String = "", context: String = "") = send(Action.CONNECT) {
        putString(MSG_VPN_CONFIG, config)
        putString(MSG_MANAGED_TICKET, ticket)
        putString(MSG_HEALTH_CONTEXT_ID, context)
    }

    /**
     * States from STATUS_CHANGED events in the order they arrived; each one must carry a status.
     */
    fun states() = events.filter { it.first == ServiceEvent.STATUS_CHANGED }.map { it.second.getStatus()!!.state.name }

    fun last(event: ServiceEvent) = events.last { it.first == event }.second

    fun managedResult() = JSONObject(last(ServiceEvent.MANAGED_RESULT).getString(MSG_MANAGED_RESULT)!!)
}
