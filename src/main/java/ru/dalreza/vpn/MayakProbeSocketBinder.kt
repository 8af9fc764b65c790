/*
 * Binds an already-open socket, given as a raw descriptor, to the one VPN network whose interface
 * name and local IPv4 address match the arguments. Inputs are checked first, then every network is
 * searched, then the socket is bound. Every failure returns false rather than throwing.
 */
package ru.dalreza.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import java.net.Inet4Address
import java.net.InetAddress

internal object MayakProbeSocketBinder {
    @JvmStatic
    fun bindSocket(
        context: Context,
        fd: Int,
        localIpv4: String,
        interfaceName: String,
    ): Boolean {
        if (fd < 0 || interfaceName.isBlank()) {
            return false
        }

        val localAddress = try {
            InetAddress.getByName(localIpv4)
        } catch (_: Exception) {
            return false
        }
        // A hostname or a non-canonical spelling is rejected because its hostAddress differs from
        // the input string.
        if (localAddress !is Inet4Address || localAddress.hostAddress != localIpv4) {
            return false
        }

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

        // Only a VPN network on the given interface that owns the given local address qualifies.
        val matchingNetworks = connectivityManager.allNetworks.filter { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@filter false
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return@filter false
            }

            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@filter false
            linkProperties.interfaceName == interfaceName &&
                linkProperties.linkAddresses.any { address -> address.address == localAddress }
        }

        // Both zero and several matches are refused, so the bind target is never ambiguous.
        if (matchingNetworks.size != 1) {
            return false
        }

        return try {
            // fromFd duplicates the descriptor, so use closes only the copy. The bind still
            // affects the shared socket, and the caller's fd stays open.
            ParcelFileDescriptor.fromFd(fd).use { socket ->
                matchingNetworks.single().bindSocket(socket.fileDescriptor)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
