/*
 * The app's preferences: the plain shared preferences and encrypted preference files. init must
 * run before any receiver, job or service reads them; the Application subclass calls it.
 */
package org.amnezia.vpn.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private const val TAG = "Prefs"
private const val PREFS_FILE = "org.amnezia.vpn.prefs"

object Prefs {
    private lateinit var context: Context

    val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** An encrypted preferences file, or null when it cannot be opened. */
    fun secureFile(name: String): SharedPreferences? =
        runCatching {
            EncryptedSharedPreferences.create(
                context,
                name,
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.onFailure { Log.e(TAG, "MayakNet event=secure_prefs_failed file=$name") }.getOrNull()
}
