/*
 * Waits until Qt is initialized, then reports the rejected VPN permission.
 */
package org.amnezia.vpn

import org.amnezia.vpn.qt.QtAndroidController

internal suspend fun AmneziaActivity.reportVpnPermissionRejected() {
    qtInitialized.await()
    QtAndroidController.onVpnPermissionRejected()
}
