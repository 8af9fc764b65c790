/*
 * Holds the intent actions, extras and shared state that tie connect and failover requests to the
 * running app. It builds intents that open AmneziaActivity or MayakConnectActivity. It exposes
 * volatile callback slots that MayakFailoverReceiver reads when broadcasts arrive. Two flags
 * persist as one-character marker files under noBackupFilesDir, and their reads and writes swallow
 * I/O errors, so a failed read falls back instead of throwing.
 */
package org.amnezia.vpn

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.UUID
import org.amnezia.vpn.util.Prefs
import org.json.JSONObject

object MayakLaunch {
    const val ACTION_CONNECT = "ru.dalreza.vpn.action.MAYAK_CONNECT"
    const val EXTRA_CONNECT = "ru.dalreza.vpn.extra.MAYAK_CONNECT"
    const val EXTRA_BACKGROUND = "ru.dalreza.vpn.extra.MAYAK_BACKGROUND"
    const val EXTRA_TOKEN = "ru.dalreza.vpn.extra.MAYAK_TOKEN"

    /** Random per-process token attached to app connect intents. */
    val launchToken: String by lazy { UUID.randomUUID().toString() }

    /**
     * Every intent built here carries the same launchToken for the life of the process, since lazy
     * computes it only once.
     */
    fun appConnectIntent(context: Context, background: Boolean): Intent =
        Intent(context, AmneziaActivity::class.java)
            .setAction(ACTION_CONNECT)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_CONNECT, true)
            .putExtra(EXTRA_BACKGROUND, background)
            .putExtra(EXTRA_TOKEN, launchToken)
    const val ACTION_HOLD = "ru.dalreza.vpn.action.MAYAK_HOLD"
    const val ACTION_FAILOVER = "ru.dalreza.vpn.action.MAYAK_FAILOVER"
    const val EXTRA_HEALTH_CONTEXT = "ru.dalreza.vpn.extra.HEALTH_CONTEXT"

    /**
     * Volatile makes a callback set on one thread visible to the receiver reading it on another;
     * null means no connect is live, so hold broadcasts are ignored.
     */
    @Volatile
    var liveConnect: (() -> Boolean)? = null

    /**
     * Takes the health context and returns whether it was handled; the receiver treats null as not
     * handled.
     */
    @Volatile
    var liveFailover: ((String) -> Boolean)? = null

    /**
     * Unlike appConnectIntent, this adds no extras or token and suppresses the launch animation.
     */
    fun connectIntent(context: Context): Intent =
        Intent(context, MayakConnectActivity::class.java)
            .setAction(ACTION_CONNECT)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )

    private const val PREFS_CONFIG_KEY = "LAST_CONF"
    private const val MANAGED_MARKER = "mayak_managed_config"
    private const val MANAGED_XRAY_MARKER = "mayak_managed_xray"

    /**
     * Writes "1" or "0"; a failed write is ignored and leaves whatever marker was there before.
     */
    fun markManagedXray(context: Context, active: Boolean) {
        runCatching {
            File(context.noBackupFilesDir, MANAGED_XRAY_MARKER)
                .writeText(if (active) "1" else "0")
        }
    }

    fun isManagedXrayActive(context: Context): Boolean =
        runCatching {
            // A missing or unreadable file, or any value other than "1", reads as false.
            File(context.noBackupFilesDir, MANAGED_XRAY_MARKER).readText().trim() == "1"
        }.getOrDefault(false)

    /** Records whether the saved config is product-managed. */
    fun markManagedConfig(context: Context, managed: Boolean) {
        runCatching {
            File(context.noBackupFilesDir, MANAGED_MARKER)
                .writeText(if (managed) "1" else "0")
        }
    }

    /**
     * True when a product-managed config is saved.
     *
     * The marker file decides when it can be read; otherwise the
     * managedRequired flag of the saved config is used.
     */
    fun isManagedConfigSaved(context: Context? = null): Boolean {
        // A readable marker decides alone, so "0" returns false even when the saved config sets
        // managedRequired; only without a context or a readable file does the check fall through.
        context?.let {
            runCatching {
                File(it.noBackupFilesDir, MANAGED_MARKER).readText().trim()
            }.getOrNull()?.let { value -> return value == "1" }
        }
        // Falls back to the managedRequired field of the JSON saved under LAST_CONF; a config that
        // fails to parse, or any other error, yields false.
        return runCatching {
            JSONObject(Prefs.prefs.getString(PREFS_CONFIG_KEY, "")!!)
                .optBoolean("managedRequired")
        }.getOrDefault(false)
    }
}
