/*
 * Keeps a hold or failover broadcast alive for a fixed period once MayakLaunch's live callbacks
 * accept the work. A hold counts only while liveConnect is set. A failover counts only when a
 * non-blank health context is supplied and liveFailover returns true. Either case then calls
 * goAsync and finishes the pending result on the main looper after 30 or 45 seconds.
 */
package org.amnezia.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.amnezia.vpn.util.Log

private const val TAG = "MayakFailoverReceiver"

private const val CONNECT_HOLD_MS = 30_000L

private const val FAILOVER_HOLD_MS = 45_000L

class MayakFailoverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val holdMs = when (action) {
            MayakLaunch.ACTION_HOLD -> {
                if (MayakLaunch.liveConnect == null) {
                    return
                }
                CONNECT_HOLD_MS
            }

            MayakLaunch.ACTION_FAILOVER -> {
                val context = intent.getStringExtra(MayakLaunch.EXTRA_HEALTH_CONTEXT).orEmpty()
                if (context.isBlank()) {
                    return
                }
                // A missing callback and a thrown exception both count as unhandled, so no hold is
                // taken.
                val handled = runCatching { MayakLaunch.liveFailover?.invoke(context) ?: false }.getOrDefault(false)
                Log.i(TAG, "MayakNet event=failover_request handled=${if (handled) 1 else 0}")
                if (!handled) {
                    return
                }
                FAILOVER_HOLD_MS
            }

            else -> return
        }
        // Keep the receiver alive for the hold period.
        val pending = goAsync()
        // goAsync has to be called inside onReceive, which is why it comes before the delayed
        // post; finish is wrapped so a failure there cannot crash the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { pending.finish() } }, holdMs)
    }
}
