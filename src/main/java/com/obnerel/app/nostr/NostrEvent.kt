package com.obnerel.app.nostr

/**
 * Evento Nostr conforme NIP-01.
 */
data class NostrEvent(
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>> = emptyList(),
    val content: String,
    var id: String = "",
    var sig: String = ""
)
