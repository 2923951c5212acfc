/*
 * Checkout reply whose order and error fields may each be null.
 */
package com.obnerel.app.network.dto

data class CheckoutResponse(
    val success: Boolean,
    val order: CheckoutOrder?,
    val error: String?
)
