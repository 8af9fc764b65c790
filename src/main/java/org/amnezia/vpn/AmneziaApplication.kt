/*
 * The application class named in the manifest: it gives Prefs its context before any receiver,
 * job, activity or service runs.
 */
package org.amnezia.vpn

import android.app.Application
import org.amnezia.vpn.util.Prefs

class AmneziaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
