package com.obnerel.app.ui.screens

/**
 * Clears the dialog state to null to close the dialog.
 */
internal class DismissDialogOnOtherAction(private val dialogDelegate: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override fun invoke() {
        settingsViewSetDialog(dialogDelegate, null)
    }
}
