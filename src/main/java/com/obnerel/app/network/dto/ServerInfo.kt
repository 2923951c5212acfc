/*
 * Holds a server's name and country code as two non-null strings.
 */
package com.obnerel.app.network.dto

data class ServerInfo(
    val name: String,
    val country_code: String
)
