/*
 * Reports a fixed tunnel name to the WireGuard backend and forwards each state change to a
 * callback that can be swapped later.
 */
package com.obnerel.app.vpn

import com.wireguard.android.backend.Tunnel

class TeixugoTunnel(
    private val tunnelName: String,
    private var onStateChanged: (Tunnel.State) -> Unit = {}
) : Tunnel {
    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }

    fun setStateListener(listener: (Tunnel.State) -> Unit) {
        onStateChanged = listener
    }
}
