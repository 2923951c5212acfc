/*
 * Text-field callback that copies each new input into the shared restore-input state.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class RestoreInputChange(
    private val restoreInputState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        restoreInputState.value = input
    }
}
