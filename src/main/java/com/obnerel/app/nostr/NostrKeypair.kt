package com.obnerel.app.nostr

/** Par de chaves Nostr (secp256k1), representado em hex. */
data class NostrKeypair(
    val privateKeyHex: String,  // 32 bytes hex
    val publicKeyHex: String    // x-only pubkey, 32 bytes hex
)
