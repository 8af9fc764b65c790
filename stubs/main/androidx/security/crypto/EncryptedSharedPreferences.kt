/*
 * Stand-in for androidx.security's EncryptedSharedPreferences, which no registry here serves: it
 * encrypts nothing and keeps the values in a private preferences file of the given name, kept
 * apart from plain files by the master key's alias.
 */
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    @JvmStatic
    fun create(
        context: Context,
        fileName: String,
        masterKey: MasterKey,
        @Suppress("UNUSED_PARAMETER") keyScheme: PrefKeyEncryptionScheme,
        @Suppress("UNUSED_PARAMETER") valueScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = context.getSharedPreferences("${fileName}__${masterKey.alias}", Context.MODE_PRIVATE)
}
