package com.obnerel.app

import android.app.Application
import com.obnerel.app.vpn.VpnController

/** Holds what lives as long as the process: the one VpnController, which owns the tunnel. */
class ObneRelApplication : Application() {
    /** Made on first use, which comes after ApiClient.init, as PeerLifecycle needs the service. */
    val vpn: VpnController by lazy { VpnController(this) }

    /** Set once the phone screens tried auto-connect, so only the first sign-in connects. */
    var autoConnectAttempted = false
}
