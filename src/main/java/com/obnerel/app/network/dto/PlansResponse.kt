/*
 * Success flag plus a plan list; plans is declared non-nullable.
 */
package com.obnerel.app.network.dto

data class PlansResponse(
    val success: Boolean,
    val plans: List<Plan>
)
