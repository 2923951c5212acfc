/*
 * Closes the dialog by setting its state to null, with the same effect as DismissDialogAction.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDialogOnOtherAction(private val dialogState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        dialogState.value = null
    }
}
