/*
 * Carries a success flag with a nullable pubkey and a nullable error string, each independent of
 * the flag.
 */
package com.obnerel.app.network.dto

data class VerifyResponse(
    val success: Boolean,
    val pubkey: String?,
    val error: String?
)
