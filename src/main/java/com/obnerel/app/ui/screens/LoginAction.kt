/*
 * A zero-argument callback that passes its captured scope, loading and error states, repository
 * and success callback to doLogin, so a button can start login.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obnerel.app.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

internal class LoginAction(
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val authRepository: AuthRepository,
    private val onLoggedIn: () -> Unit,
) : () -> Unit {
    override fun invoke() { doLogin(scope, isLoadingState, errorMessageState, authRepository, onLoggedIn) }
}
