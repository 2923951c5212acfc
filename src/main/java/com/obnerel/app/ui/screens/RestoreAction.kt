/*
 * Checks the typed key through the repository. A rejected key only sets an error message and
 * starts nothing, while an accepted one runs the same login flow LoginAction uses, with the
 * captured scope and states.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obnerel.app.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

internal class RestoreAction(
    private val authRepository: AuthRepository,
    private val restoreInputState: MutableState<String>,
    private val errorMessageState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val onLoggedIn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val ok = authRepository.restoreIdentity(restoreInputState.value)
        if (!ok) errorMessageState.value = "Chave invalida. Confira os 64 caracteres."
        else doLogin(scope, isLoadingState, errorMessageState, authRepository, onLoggedIn)
    }
}
