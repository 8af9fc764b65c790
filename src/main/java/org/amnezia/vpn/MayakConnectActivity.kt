/*
 * Handles the Mayak connect action and finishes at once, so it leaves no screen of its own.
 */
package org.amnezia.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import org.amnezia.vpn.util.Log

private const val TAG = "MayakConnectActivity"

/**
 * Entry for the Mayak connect action sent from the system UI. It either holds a live session in the
 * background or opens the app to connect, then finishes without an animation.
 */
class MayakConnectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null savedInstanceState means the activity is being recreated, so the action runs
        // only on first creation.
        if (savedInstanceState == null && intent?.action == MayakLaunch.ACTION_CONNECT) {
            // A failed prepare check is treated as needing user consent.
            val consent = runCatching { VpnService.prepare(this) != null }.getOrDefault(true)
            // The live connection is queried only when no consent is needed; an exception or a
            // null liveConnect counts as no live session.
            val liveSession =
                !consent &&
                    runCatching { MayakLaunch.liveConnect?.invoke() ?: false }.getOrDefault(false)
            Log.i(TAG, "MayakNet event=connect_request source=system_ui background=$liveSession consent=$consent")
            if (liveSession) {
                sendBroadcast(
                    Intent(this, MayakFailoverReceiver::class.java)
                        .setAction(MayakLaunch.ACTION_HOLD)
                )
            } else {
                // The second argument is true when VpnService.prepare returned a consent intent or
                // threw.
                startActivity(MayakLaunch.appConnectIntent(this, !consent))
            }
        }
        finish()
        // Zero resource ids turn off both the enter and the exit animation.
        overridePendingTransition(0, 0)
    }
}
