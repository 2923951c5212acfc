/*
 * Does the same favorite toggle as ToggleFavoriteAction, shaped as a callback that receives a
 * Boolean.
 */
package com.obnerel.app.ui.screens

import com.obnerel.app.settings.LocalSettings

internal class ToggleFavoriteSwitchAction(private val settings: LocalSettings, private val server: ServerRow) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        settings.toggleFavorite(server.id)
    }
}
