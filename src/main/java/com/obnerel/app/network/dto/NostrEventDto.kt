package com.obnerel.app.network.dto

/** Evento Nostr. */
data class NostrEventDto(
    val id: String,
    val pubkey: String,
    val created_at: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String
)
