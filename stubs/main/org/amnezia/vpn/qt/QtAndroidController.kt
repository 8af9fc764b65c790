/*
 * Stand-in for the Qt program's side of the JNI bridge, which cannot be had here: each call that
 * the Android layer makes into Qt logs one line and does nothing else.
 */
package org.amnezia.vpn.qt

import android.util.Log
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.Status

object QtAndroidController {
    private const val TAG = "QtAndroidController"

    fun onVpnPermissionRejected() { Log.i(TAG, "onVpnPermissionRejected") }
    fun onManagedLifecycle(result: String) { Log.i(TAG, "onManagedLifecycle $result") }
    fun onServiceDisconnected() { Log.i(TAG, "onServiceDisconnected") }
    fun onVpnStateChanged(stateCode: Int) { Log.i(TAG, "onVpnStateChanged $stateCode (${ProtocolState.entries.getOrNull(stateCode)})") }
    fun onStatus(status: Status) { Log.i(TAG, "onStatus $status") }
    fun onStatisticsUpdate(rxBytes: Long, txBytes: Long) { Log.i(TAG, "onStatisticsUpdate rx=$rxBytes tx=$txBytes") }
    fun onAwgTunnelHealth(health: String) { Log.i(TAG, "onAwgTunnelHealth $health") }
    fun onServiceError() { Log.i(TAG, "onServiceError") }
    fun onPermissionPreflightResult(requestId: String, result: Int) { Log.i(TAG, "onPermissionPreflightResult $requestId $result") }
}
