package org.amnezia.vpn
