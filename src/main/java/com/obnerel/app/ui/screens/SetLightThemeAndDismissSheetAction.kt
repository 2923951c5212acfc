/*
 * Follows the same steps as SetLightThemeAndDismissAction: stores the theme flag, then nulls the
 * dialog state.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obnerel.app.settings.LocalSettings

internal class SetLightThemeAndDismissSheetAction(private val settings: LocalSettings, private val light: Boolean, private val dialogState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settings.updateLightTheme(light)
        // This is reached only once updateLightTheme returns without throwing.
        dialogState.value = null
    }
}
