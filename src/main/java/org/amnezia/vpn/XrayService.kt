/*
 * The VPN service of Xray configs: its sessions run the Xray protocol.
 */
package org.amnezia.vpn

class XrayService : AmneziaVpnService()
