/*
 * Closes the open dialog by writing null to its shared state.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(private val dialogState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        dialogState.value = null
    }
}
