/*
 * Describes one server by integer id, name and country code; ServersResponse holds a list of
 * these.
 */
package com.obnerel.app.network.dto

data class VpnServer(
    val id: Int,
    val name: String,
    val country_code: String
)
