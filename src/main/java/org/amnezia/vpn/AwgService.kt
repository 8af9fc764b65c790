/*
 * The VPN service of AWG configs: its sessions run the Wireguard protocol.
 */
package org.amnezia.vpn

class AwgService : AmneziaVpnService()
