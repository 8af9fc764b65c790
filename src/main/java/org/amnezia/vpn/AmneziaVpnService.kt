/*
 * Holds the service's shared constants: watchdog and health timing values, stored-preference keys,
 * stop and update timeouts, and the action and message keys exchanged with clients.
 */
package org.amnezia.vpn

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
