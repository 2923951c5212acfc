package com.obnerel.app.ui.screens

/**
 * Closes the dialog after a pick by clearing its state to null.
 */
internal class DismissDialogOnPickAction(private val dialogDelegate: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settingsViewSetDialog(dialogDelegate, null)
    }
}
