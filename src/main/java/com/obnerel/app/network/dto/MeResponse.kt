/*
 * Account status reply; account may be null, subscription defaults to null, trial_device_policy to
 * zero.
 */
package com.obnerel.app.network.dto

data class MeResponse(
    val success: Boolean,
    val logged_in: Boolean,
    val account: AccountInfo?,
    val subscription: SubscriptionInfo? = null,
    val trial_device_policy: Int = 0
)
