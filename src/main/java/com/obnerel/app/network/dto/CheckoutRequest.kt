package com.obnerel.app.network.dto

/**
 * plan_id and request_key are required. payment_method defaults to pix.
 */
data class CheckoutRequest(
    val plan_id: Int,
    val request_key: String,
    /** Método de pagamento; padrão 'pix'. */
    val payment_method: String = "pix"
)
