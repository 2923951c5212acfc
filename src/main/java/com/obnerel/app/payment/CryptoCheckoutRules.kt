/*
 * Checks checkout data and formats it for display: order ids, Pix codes, checkout URLs, order
 * matching, confirmation and amounts. pixCode chains provider, terminal state, matches and
 * isPixCode, so a code is returned only for a live, well-formed order. Parsing or formatting
 * failures become false or a fixed text instead of exceptions.
 */
package com.obnerel.app.payment

import com.obnerel.app.network.dto.CheckoutOrder
import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

internal object CryptoCheckoutRules {
    /**
     * Exactly 32 lowercase hex characters, because matches requires the whole string to fit.
     */
    private val orderPattern = Regex("[a-f0-9]{32}")

    fun isOrderId(value: String?): Boolean = value != null && orderPattern.matches(value)
    /**
     * Needs 20 to 4096 characters, the literal prefix and no control characters.
     */
    fun isPixCode(value: String?): Boolean =
        value != null && value.length in 20..4096 && value.startsWith("000201") &&
            value.none { it.isISOControl() }

    fun pixCode(order: CheckoutOrder): String? = order.pix_code?.takeIf {
        order.provider == "fastdepix" && !order.isTerminal && matches(order) && isPixCode(it)
    }
    // Without a stored plan, falls back to the lowest plan that has a saved request.
    fun pendingPlan(storedPlan: Int, requestKeys: Set<String>, pubkey: String): Int? =
        storedPlan.takeIf { it > 0 }
            ?: requestKeys.asSequence()
                .filter { it.startsWith("request_${pubkey}_") }
                .mapNotNull { it.removePrefix("request_${pubkey}_").toIntOrNull()?.takeIf { id -> id > 0 } }
                .minOrNull()

    /**
     * Only https to exactly that host passes. A subdomain, user info or a port other than 443
     * fails, and a malformed URI throws and yields false.
     */
    fun isCheckoutUrl(value: String): Boolean = try {
        val uri = URI(value)
        uri.scheme == "https" && uri.host == "nowpayments.io" &&
            uri.userInfo == null && (uri.port == -1 || uri.port == 443)
    } catch (e: Exception) {
        false
    }

    /**
     * A null expectation skips that check, so matches(order, expectedPlan = 2) is false for a plan
     * 3 order.
     */
    fun matches(order: CheckoutOrder, expectedId: String? = null, expectedPlan: Int? = null): Boolean =
        isOrderId(order.id) && order.plan_id > 0 && (expectedId == null || order.id == expectedId) &&
            (expectedPlan == null || order.plan_id == expectedPlan)

    fun isConfirmed(order: CheckoutOrder): Boolean =
        order.status == "finished" && order.paid

    /**
     * Uses Brazilian formatting with the order's currency. An unknown currency code or an amount
     * that is not a number falls back to the text.
     */
    fun formatAmount(order: CheckoutOrder): String = try {
        val currency = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        currency.currency = Currency.getInstance(order.currency.uppercase(Locale.ROOT))
        currency.format(BigDecimal(order.amount))
    } catch (e: Exception) {
        "Valor indisponivel"
    }
}
