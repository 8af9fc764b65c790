/*
 * Reports whether the exit agent at a fixed address answers, by delegating to MayakExitAgentCheck.
 */
package org.amnezia.vpn

fun AmneziaVpnService.checkExitAgent(): Boolean =
    MayakExitAgentCheck.answers(
        applicationContext,
        "10.0.42.2",
        4000,
    )
