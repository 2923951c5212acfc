/*
 * Wraps one NostrEventDto as its only field.
 */
package com.obnerel.app.network.dto

data class VerifyRequest(
    val event: NostrEventDto
)
