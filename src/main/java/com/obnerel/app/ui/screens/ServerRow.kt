/*
 * Display row for one server: id, flag emoji, localised country and city.
 */
package com.obnerel.app.ui.screens

internal data class ServerRow(val id: Int, val flag: String, val country: String, val city: String)
