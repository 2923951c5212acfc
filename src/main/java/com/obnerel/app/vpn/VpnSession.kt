package com.obnerel.app.vpn

/**
 * Default instance describes a disconnected state with all counters at zero.
 */
data class VpnSession(
    val connected: Boolean = false,
    val pubkey: String? = null,
    val serverId: Int? = null,
    val serverName: String? = null,
    val elapsedSeconds: Long = 0L,
    val receivedBytes: Long = 0L,
    val sentBytes: Long = 0L,
    val usedBytes: Long = 0L,
    val historyId: String? = null
)
