/*
 * Holds a checkout order's plan, amount, payment state and optional PIX copy-paste code.
 */
package com.obnerel.app.network.dto

data class CheckoutOrder(
    val id: String,
    val plan_id: Int,
    val status: String,
    val checkout_url: String?,
    val amount: String,
    val currency: String,
    val paid: Boolean,
    val provider: String? = null,
    /** Cópia-e-cola PIX (brCode). */
    val pix_code: String? = null,
    /** Datetime de expiração do PIX, quando conhecido. */
    val pix_expires_at: String? = null
) {
    /**
     * Exact string match against six statuses; any other value, including unknown ones, yields
     * false.
     */
    val isTerminal: Boolean
        get() = status in setOf(
            "finished", "failed", "expired", "refunded",
            "creation_failed", "creation_unknown"
        )
}
