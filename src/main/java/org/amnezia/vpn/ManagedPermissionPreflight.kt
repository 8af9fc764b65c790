package org.amnezia.vpn

import android.app.AlertDialog

/**
 * State of one managed permission preflight: whether it was cancelled, which platform results are
 * still outstanding, and the notification dialog shown for it, if any.
 */
internal data class ManagedPermissionPreflight(
    val requestId: String,
    var cancelled: Boolean = false,
    var vpnResultOutstanding: Boolean = false,
    var notificationResultOutstanding: Boolean = false,
    var notificationDialog: AlertDialog? = null
)
