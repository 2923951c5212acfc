/*
 * Pairs a success flag with a nullable list of VpnServer entries and a nullable error text, and
 * nothing here ties either one to the flag.
 */
package com.obnerel.app.network.dto

data class ServersResponse(
    val success: Boolean,
    val servers: List<VpnServer>?,
    val error: String?
)
