/*
 * Stand-in for androidx.security's MasterKey, which no registry here serves: the builder that the
 * app calls, naming the key alias that the encrypted preferences are kept under.
 */
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor(val alias: String) {
    enum class KeyScheme { AES256_GCM }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var scheme: KeyScheme? = null

        fun setKeyScheme(scheme: KeyScheme): Builder = apply { this.scheme = scheme }

        fun build(): MasterKey = MasterKey("_androidx_security_master_key_${checkNotNull(scheme)}")
    }
}
