/*
 * Stand-in for the VPN tunnel device: a Robolectric shadow of WireGuard's GoBackend, whose real
 * form needs the wg-go native library and Android's VpnService. It keeps one tunnel up at a time,
 * tells the tunnel of each change, and reports byte counters that it holds in memory: zero when a
 * tunnel comes up, then whatever code sets in receivedBytes and sentBytes.
 */
package com.obnerel.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var current: Tunnel? = null
    private var config: Config? = null

    @Implementation
    protected fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == getState(tunnel)) return state
        if (state == Tunnel.State.UP) {
            requireNotNull(config) { "No configuration for ${tunnel.name}" }
            current?.let { previous -> current = null; previous.onStateChange(Tunnel.State.DOWN) }
            current = tunnel
            this.config = config
            receivedBytes = 0
            sentBytes = 0
        } else {
            current = null
        }
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = if (current == tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        // Statistics is filled by the library itself; its constructor and add are package-private.
        val statistics = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val peer = config?.peers?.firstOrNull()?.publicKey
        if (current == tunnel && peer != null) {
            val long = Long::class.javaPrimitiveType
            Statistics::class.java.getDeclaredMethod("add", Key::class.java, long, long, long)
                .apply { isAccessible = true }.invoke(statistics, peer, receivedBytes, sentBytes, 0L)
        }
        return statistics
    }

    companion object {
        @JvmStatic var receivedBytes = 0L
        @JvmStatic var sentBytes = 0L

        @Resetter
        @JvmStatic
        fun reset() {
            receivedBytes = 0
            sentBytes = 0
        }
    }
}
