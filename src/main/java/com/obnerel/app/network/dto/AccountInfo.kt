/*
 * Account fields: public key, short key, and trial bytes used versus cap.
 */
package com.obnerel.app.network.dto

data class AccountInfo(
    val pubkey: String,
    val pubkey_short: String,
    val trial_bytes_used: Long,
    val trial_bytes_cap: Long,
    val status: String? = null
)
