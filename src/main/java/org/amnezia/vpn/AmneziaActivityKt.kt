/*
 * Declares constants shared by the activity code: the client name, log tag, request codes, a
 * preference key, file-open settings and permission preflight results.
 */
package org.amnezia.vpn

/**
 * Sent as CLIENT_NAME when the activity registers with the service.
 */
const val ACTIVITY_MESSENGER_NAME = "Activity"

private const val TAG = "AmneziaActivity"

private const val CHECK_VPN_PERMISSION_ACTION_CODE = 1
private const val CREATE_FILE_ACTION_CODE = 2
private const val OPEN_FILE_ACTION_CODE = 3
private const val CHECK_NOTIFICATION_PERMISSION_ACTION_CODE = 4

private const val PREFS_NOTIFICATION_PERMISSION_ASKED = "NOTIFICATION_PERMISSION_ASKED"

private const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".qtprovider"
private const val KEY_PENDING_OPEN_FILE_URI = "pending_open_file_uri"
private const val OPEN_FILE_AFTER_RESUME_DELAY_MS = 400L

private const val MAYAK_PERMISSION_PREFLIGHT_READY = 0
private const val MAYAK_PERMISSION_PREFLIGHT_DENIED = 1
private const val MAYAK_PERMISSION_PREFLIGHT_UNAVAILABLE = 2
