/*
 * Callback that moves onboarding to the restore step through the shared step state.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowRestoreAction(
    private val stepState: MutableState<OnboardingStep>,
) : () -> Unit {
    override fun invoke() {
        stepState.value = OnboardingStep.RESTORE
    }
}
