/*
 * Carries a success flag with an optional message and an optional error string; the flag does not
 * control which of them is set.
 */
package com.obnerel.app.network.dto

data class SimpleResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)
