/*
 * Holds a subscription's id, plan id and plan name, its device limit, and its start and end times
 * kept as unparsed strings.
 */
package com.obnerel.app.network.dto

data class SubscriptionInfo(
    val id: Int,
    val plan_id: Int,
    val plan_name: String,
    val max_devices: Int,
    val starts_at: String,
    val ends_at: String
)
