/*
 * Peer-creation reply in which every field except success may be null.
 */
package com.obnerel.app.network.dto

data class CreatePeerResponse(
    val success: Boolean,
    val peer_id: Int?,
    val config: String?,
    val server: ServerInfo?,
    val is_trial: Boolean?,
    val error: String?
)
