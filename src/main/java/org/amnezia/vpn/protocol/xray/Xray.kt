/*
 * The Xray protocol: a TUN on the Xray local address, with every route through it, and the Xray
 * core run with the config's "xray" object on that TUN. Stopping ends both.
 */
package org.amnezia.vpn.protocol.xray

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.amnezia.vpn.protocol.Protocol
import org.amnezia.vpn.protocol.Statistics
import org.amnezia.vpn.util.Log
import org.amnezia.xray.XrayCore
import org.json.JSONObject

private const val TAG = "Xray"

class Xray(private val localAddress: String) : Protocol() {
    /**
     * Set only after run succeeds, so a start that fails leaves no config and restartVpn throws.
     */
    private var coreConfig: String? = null
    private var tun: ParcelFileDescriptor? = null

    @Synchronized
    override fun startVpn(config: JSONObject, vpnBuilder: VpnService.Builder, protect: (Int) -> Boolean) {
        // A config without an "xray" object throws before the builder is touched.
        val xray = config.optJSONObject("xray") ?: throw IllegalArgumentException("Xray config: no xray object")
        run(xray.toString(), vpnBuilder)
        coreConfig = xray.toString()
    }

    @Synchronized
    override fun stopVpn() {
        // Stops the core, then closes the TUN; a failed close is ignored, and nulling it means a
        // second stop closes nothing.
        XrayCore.stop()
        runCatching { tun?.close() }
        tun = null
    }

    @Synchronized
    override fun restartVpn(vpnBuilder: VpnService.Builder) {
        run(coreConfig ?: error("Xray: nothing to reconnect"), vpnBuilder)
    }

    override val statistics: Statistics
        get() = XrayCore.traffic().let { (rx, tx) -> Statistics(rx, tx) }

    private fun run(config: String, builder: VpnService.Builder) {
        builder.addAddress(InetAddress.getByName(localAddress), 32)
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val newTun = builder.establish() ?: error("Xray: the VPN interface could not be established")
        // A non-null result is the core's reason for refusing; the new TUN is closed and tun keeps
        // its value.
        XrayCore.run(config, newTun.fd)?.let { reason ->
            newTun.close()
            throw IllegalArgumentException("Xray core refused the config: $reason")
        }
        tun = newTun
        Log.i(TAG, "MayakNet event=xray_up")
    }
}
