/*
 * Creates a new identity through the repository and stores the returned key, then switches
 * onboarding to the backup step, so that step already finds the key set.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obnerel.app.auth.AuthRepository

internal class CreateIdentityAction(
    private val authRepository: AuthRepository,
    private val generatedKeyState: MutableState<String?>,
    private val stepState: MutableState<OnboardingStep>,
) : () -> Unit {
    override fun invoke() {
        generatedKeyState.value = authRepository.createNewIdentity()
        stepState.value = OnboardingStep.BACKUP
    }
}
