/*
 * Repeatedly asks the server for one checkout order and writes the outcome into caller-owned
 * Compose state. Accepted orders replace the stored one and clear the error, while other replies
 * and connection errors only set a message.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.CheckoutOrder
import com.obnerel.app.payment.CryptoCheckoutRules
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Polls the checkout every 5 seconds until the order is terminal or no longer found.
internal suspend fun pollCheckoutStatus(
    id: String,
    orderState: MutableState<CheckoutOrder?>,
    errorState: MutableState<String?>,
    refreshAccountState: State<suspend () -> Unit>,
) {
    while (true) {
        try {
            val response = ApiClient.service.checkoutStatus(id)
            val order = response.body()?.order
            val orderMatches = order != null
                && response.isSuccessful
                && response.body()?.success == true
                && CryptoCheckoutRules.matches(order, id)
            if (order != null && orderMatches) {
                orderState.value = order
                errorState.value = null
                // The callback is read from State at call time, so the newest refresh runs; it
                // runs on every poll where the order is confirmed but not yet terminal.
                if (CryptoCheckoutRules.isConfirmed(order)) refreshAccountState.value()
                if (order.isTerminal) break
            } else if (response.code() == 404) {
                errorState.value = "Pedido nao encontrado. Contate o suporte antes de criar outra cobranca."
                break
            } else {
                errorState.value = response.checkoutError("Nao foi possivel consultar o pagamento.")
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            errorState.value = "Sem conexao para consultar o pagamento."
        }
        delay(5_000)
    }
}
