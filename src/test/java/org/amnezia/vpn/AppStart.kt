/*
 * Starts the app as its hosts would under Robolectric (Android, the Qt program with the config
 * named by -Dconfig, the user's consent) and prints every line that the Qt bridge gets.
 */
package org.amnezia.vpn

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var printed = 0

    @Test
    fun run() {
        val config = File(System.getProperty("config") ?: error("name the config with -Dconfig=FILE")).readText()
        val app = RuntimeEnvironment.getApplication()
        val serviceClass = vpnServiceClass(configProtocol(config)) ?: error("the config names no known protocol")
        val service = Robolectric.buildService(serviceClass).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), service.onBind(Intent()))
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(AmneziaActivity::class.java, launcher).setup().get()
        activity.qtAndroidControllerInitialized()

        println("== Qt starts the VPN with ${System.getProperty("config")}")
        activity.start(config)
        run(Duration.ofSeconds(3))
        println("== Qt stops the VPN")
        activity.stop()
        run(Duration.ofSeconds(1))
    }

    /** Lets the main looper and the IO threads run for the given (Robolectric) time, printing what Qt gets. */
    private fun run(time: Duration) {
        repeat(time.toMillis().toInt() / 100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowLog.getLogsForTag("QtAndroidController").drop(printed).forEach {
                println("Qt bridge <- ${it.msg}")
                printed++
            }
        }
    }
}
