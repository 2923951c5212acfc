/*
 * Closes the dialog by writing null to its state, just as DismissDialogAction does.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDialogOnPickAction(private val dialogState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        dialogState.value = null
    }
}
