/*
 * Stand-in for the TUN device under Robolectric, whose VpnService.Builder.establish() returns
 * null: this shadow, registered in robolectric.properties, hands out the read end of a real pipe.
 */
package org.amnezia.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (tun, peer) = ParcelFileDescriptor.createPipe()
        peer.close()
        return tun
    }
}
