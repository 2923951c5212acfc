/*
 * Outcome of login: either the authenticated pubkey or an error message.
 */
package com.obnerel.app.auth

sealed class AuthResult {
    data class Success(val pubkey: String) : AuthResult()
    data class Failure(val message: String) : AuthResult()
}
