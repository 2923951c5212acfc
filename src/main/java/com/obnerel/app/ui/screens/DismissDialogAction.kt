package com.obnerel.app.ui.screens

/**
 * Closes the settings dialog by setting the shared dialog state to null.
 */
internal class DismissDialogAction(private val dialogDelegate: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settingsViewSetDialog(dialogDelegate, null)
    }
}
