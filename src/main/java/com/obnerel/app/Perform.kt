/*
 * Runs an operation and shows a message on failure; whatever the outcome, busy is cleared and the
 * connection state redrawn.
 */
package com.obnerel.app

import java.util.concurrent.CancellationException

internal suspend fun TvActivity.perform(operation: suspend () -> Unit) {
    try {
        operation()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates.
        throw error
    } catch (error: Exception) {
        showMessage("Não foi possível concluir. Verifique a conexão e tente novamente.")
    } finally {
        busy = false
        updateConnection()
    }
}
