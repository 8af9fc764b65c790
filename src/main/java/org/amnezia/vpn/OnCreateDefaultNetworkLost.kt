/*
 * Exposes onDefaultNetworkLost as a function value bound to this service.
 */
package org.amnezia.vpn

internal fun AmneziaVpnService.onCreateDefaultNetworkLost(): () -> Unit = ::onDefaultNetworkLost
