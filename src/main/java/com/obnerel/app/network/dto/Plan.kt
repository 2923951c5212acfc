/*
 * Plan entry; price is a preformatted string, and tagline is the only nullable field.
 */
package com.obnerel.app.network.dto

data class Plan(
    val id: Int,
    val name: String,
    val slug: String,
    val duration_days: Int,
    val max_devices: Int,
    val price_brl_formatted: String,
    val tagline: String?,
    val features: List<String>,
    val is_featured: Boolean
)
