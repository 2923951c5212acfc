/*
 * Stores each confirmation value it receives in the shared state, which recomposes whatever reads
 * that state.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmBackupAction(
    private val confirmedBackupState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        confirmedBackupState.value = confirmed
    }
}
