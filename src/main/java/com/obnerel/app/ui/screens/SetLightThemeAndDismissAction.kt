/*
 * Saves the chosen light or dark theme flag to local settings, then closes the dialog.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obnerel.app.settings.LocalSettings

internal class SetLightThemeAndDismissAction(private val settings: LocalSettings, private val light: Boolean, private val dialogState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settings.updateLightTheme(light)
        // This runs after the theme update, so the dialog stays open if that call throws.
        dialogState.value = null
    }
}
