/*
 * Fixed set of event kinds, each usable wherever an IpcMessage is expected.
 */
package org.amnezia.vpn

enum class ServiceEvent : IpcMessage {
    STATUS_CHANGED,
    STATUS,
    STATISTICS_UPDATE,
    ERROR,
    AWG_HEALTH_UPDATE,
    MANAGED_RESULT,
}
