/*
 * Runs one checkout from a TV client. start saves a request key and payment method for the plan,
 * asks the API to create an order, then saves the returned order id. refresh looks up that stored
 * id again, and clearCompleted releases it once the order has ended. CheckoutStore is the lasting
 * state all three share, so after a restart the same order is resumed instead of a new charge
 * being created. Every public suspend call runs under one mutex, and clearCompleted needs an
 * earlier start or refresh to have set order.
 */
package com.obnerel.app.payment

import com.obnerel.app.network.ApiService
import com.obnerel.app.network.dto.CheckoutOrder
import com.obnerel.app.network.dto.CheckoutRequest
import com.obnerel.app.network.dto.Plan
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class TvCheckoutSession(
    val pubkey: String,
    private val api: ApiService,
    private val store: CheckoutStore,
) {
    /**
     * The mutex keeps two concurrent start calls from both creating a charge. It is not reentrant,
     * so locked code calls queryStoredOrder rather than refresh.
     */
    private val mutex = Mutex()
    var order: CheckoutOrder? = null
        private set

    val pendingPlanId: Int?
        get() = store.pendingPlan()

    val hasOrder: Boolean
        get() = store.orderId() != null

    suspend fun start(plan: Plan): CheckoutOrder = mutex.withLock {
        require(plan.id > 0) { "Plano inválido." }
        // While an order id is stored, start only reports that order and ignores the plan passed
        // in.
        store.orderId()?.let { return queryStoredOrder()!! }
        val pending = pendingPlanId
        check(pending == null || pending == plan.id) {
            "Retome o pagamento do plano anterior antes de escolher outro."
        }
        val existingKey = store.requestKey(plan.id)
        // A saved method wins. Otherwise a plan with no key gets "pix", while a plan that already
        // has a key but no saved method is treated as "crypto".
        val method = store.paymentMethod(plan.id) ?: if (existingKey == null) "pix" else "crypto"
        check(method in setOf("pix", "crypto")) { "Forma de pagamento local inválida." }
        // A retry reuses the saved key, so the server sees the same request. A new key is a UUID
        // with its dashes removed, 32 hex characters.
        val requestId = existingKey ?: UUID.randomUUID().toString().replace("-", "")
        // The request is saved before any network call, so a crash afterwards can still resume
        // with the same key.
        check(CryptoCheckoutRules.isOrderId(requestId) &&
            store.saveRequest(plan.id, requestId, method)
        ) { "Não foi possível guardar o pedido no aparelho. Nenhuma cobrança foi solicitada." }
        val response = api.startCheckout(CheckoutRequest(plan.id, requestId, method))
        val created = response.body()?.order
        // A pix request is accepted only if the order comes back with the provider "fastdepix".
        check(response.isSuccessful && response.body()?.success == true &&
            created != null && CryptoCheckoutRules.matches(created, expectedPlan = plan.id) &&
            (method != "pix" || created.provider == "fastdepix")
        ) { response.paymentError("Não foi possível gerar o pagamento. Selecione Retomar para consultar o mesmo pedido.") }
        check(store.saveOrder(created.id)) {
            "Não foi possível salvar a cobrança. Retome o mesmo pedido; não crie outro."
        }
        order = created
        created
    }

    suspend fun refresh(): CheckoutOrder? = mutex.withLock { queryStoredOrder() }

    /**
     * Returns null when no order is stored. Otherwise the server's answer must match the stored id
     * and the pending plan before it replaces order.
     */
    private suspend fun queryStoredOrder(): CheckoutOrder? {
        val stored = store.orderId() ?: return null
        check(CryptoCheckoutRules.isOrderId(stored)) {
            "Pedido local inválido. Contate o suporte antes de gerar outra cobrança."
        }
        val response = api.checkoutStatus(stored)
        val status = response.body()?.order
        check(response.isSuccessful && response.body()?.success == true &&
            status != null && CryptoCheckoutRules.matches(status, stored, pendingPlanId)
        ) { response.paymentError("Não foi possível consultar este pagamento. Tente atualizar sem criar outro pedido.") }
        order = status
        return status
    }

    suspend fun clearCompleted() = mutex.withLock {
        // order is set only by start or a query, so clearing needs a fresh status first.
        val current = checkNotNull(order) { "Consulte o pedido antes de iniciar outro pagamento." }
        check(canClear(current)) {
            "O pedido ainda está em andamento ou em verificação. Não crie outra cobrança."
        }
        check(store.orderId() == current.id && store.clear(current.plan_id)) {
            "Não foi possível encerrar o pedido no aparelho."
        }
        order = null
    }

    companion object {
        /**
         * A pix code is preferred. The checkout URL is offered only for a non-fastdepix order that
         * is still open and passes both checks.
         */
        fun qrUrl(order: CheckoutOrder): String? = CryptoCheckoutRules.pixCode(order)
            ?: order.checkout_url?.takeIf {
                order.provider != "fastdepix" && !order.isTerminal &&
                    CryptoCheckoutRules.matches(order) && CryptoCheckoutRules.isCheckoutUrl(it)
            }

        /**
         * For example, a terminal "finished" order that is not confirmed stays uncleared, and
         * "creation_unknown" never clears.
         */
        fun canClear(order: CheckoutOrder): Boolean =
            order.isTerminal && order.status != "creation_unknown" &&
                (order.status != "finished" || CryptoCheckoutRules.isConfirmed(order))
    }
}
