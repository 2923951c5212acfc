package com.obnerel.app.ui.screens

import com.obnerel.app.settings.LocalSettings

/**
 * Saves the chosen theme before closing, so the dialog is only dismissed after the setting is
 * updated.
 */
internal class SetLightThemeAndDismissAction(private val settings: LocalSettings, private val light: Boolean, private val dialogDelegate: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settings.updateLightTheme(light)
        settingsViewSetDialog(dialogDelegate, null)
    }
}
