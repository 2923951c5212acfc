package com.obnerel.app.ui.screens

import com.obnerel.app.settings.LocalSettings

/**
 * Same order as the dialog variant: store the theme first, then clear the dialog state.
 */
internal class SetLightThemeAndDismissSheetAction(private val settings: LocalSettings, private val light: Boolean, private val dialogDelegate: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settings.updateLightTheme(light)
        settingsViewSetDialog(dialogDelegate, null)
    }
}
