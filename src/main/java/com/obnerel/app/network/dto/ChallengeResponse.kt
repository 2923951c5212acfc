/*
 * Challenge reply: a success flag plus a nullable nonce and nullable error.
 */
package com.obnerel.app.network.dto

data class ChallengeResponse(
    val success: Boolean,
    val nonce: String?,
    val error: String?
)
