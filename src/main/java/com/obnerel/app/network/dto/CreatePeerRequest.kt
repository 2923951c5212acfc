package com.obnerel.app.network.dto

/** `device_name` é obrigatório; `server_id` e `device_hash` são opcionais. */
data class CreatePeerRequest(
    val device_name: String,
    val server_id: Int? = null,
    val device_hash: String? = null
)
