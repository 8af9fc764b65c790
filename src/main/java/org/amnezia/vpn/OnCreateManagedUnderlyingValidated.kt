/*
 * Exposes onManagedUnderlyingValidated as a function value bound to this service.
 */
package org.amnezia.vpn

internal fun AmneziaVpnService.onCreateManagedUnderlyingValidated(): () -> Unit = ::onManagedUnderlyingValidated
