/*
 * Flips the favorite setting for one server, keyed by that server's id in local settings.
 */
package com.obnerel.app.ui.screens

import com.obnerel.app.settings.LocalSettings

internal class ToggleFavoriteAction(private val settings: LocalSettings, private val server: ServerRow) : () -> Unit {
    override fun invoke() {
        settings.toggleFavorite(server.id)
    }
}
