/*
 * Immutable snapshot of the session's owner, server and traffic; the defaults describe a
 * disconnected state.
 */
package com.obnerel.app.vpn

data class VpnSession(
    val connected: Boolean = false,
    val pubkey: String? = null,
    val serverId: Int? = null,
    val serverName: String? = null,
    val durationSeconds: Long = 0L,
    val receivedBytes: Long = 0L,
    val sentBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val recordId: String? = null
)
