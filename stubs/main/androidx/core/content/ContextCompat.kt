/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member that
 * the app calls, handing on to the platform.
 */
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
