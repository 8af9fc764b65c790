/*
 * Receives the install status broadcast for an update session. When the installer needs user
 * action, the system's confirmation intent is passed to notifyConfirm. Success and every other
 * status are only logged.
 */
package org.amnezia.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import org.amnezia.vpn.util.Log

class MayakUpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ru.dalreza.vpn.action.MAYAK_UPDATE_STATUS") return
        // A missing status extra defaults to STATUS_FAILURE, so it is logged as a failed install.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and above use the typed overload; older releases use the deprecated one.
                val explicit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                Log.i("MayakUpdateInstaller", "MayakNet event=update_install_needs_user")
                // When the confirmation intent is absent, the event is only logged.
                if (explicit != null) MayakUpdateInstaller.notifyConfirm(context, explicit)
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i("MayakUpdateInstaller", "MayakNet event=update_install_ok")
            else -> Log.i("MayakUpdateInstaller", "MayakNet event=update_install_failed status=$status")
        }
    }
}
