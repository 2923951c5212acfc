/*
 * Keeps one account's checkout progress in the app's private SharedPreferences, with every key
 * tagged by the pubkey so several accounts can share one file. saveRequest writes the request key,
 * payment method and pending plan in one edit, saveOrder adds the order id, and clear removes all
 * of them for a plan. Each write uses commit, so it returns whether the disk write succeeded.
 */
package com.obnerel.app.payment

import android.content.Context
import android.content.SharedPreferences

internal class AccountCheckoutStore(
    context: Context,
    private val pubkey: String
) : CheckoutStore {
    private val prefs = context.getSharedPreferences("teixugo_checkout", Context.MODE_PRIVATE)

    override fun orderId(): String? = prefs.getString("order_$pubkey", null)

    /**
     * A stored 0 means no pending plan, so the rules fall back to scanning every key in the file
     * for saved requests.
     */
    override fun pendingPlan(): Int? = CryptoCheckoutRules.pendingPlan(
        prefs.getInt("pending_plan_$pubkey", 0),
        prefs.all.keys,
        pubkey
    )

    override fun requestKey(planId: Int): String? = prefs.getString("request_${pubkey}_$planId", null)

    override fun paymentMethod(planId: Int): String? = prefs.getString("method_${pubkey}_$planId", null)

    override fun saveRequest(planId: Int, key: String, paymentMethod: String): Boolean =
        prefs.edit()
            .putString("request_${pubkey}_$planId", key)
            .putString("method_${pubkey}_$planId", paymentMethod)
            .putInt("pending_plan_$pubkey", planId)
            .commit()

    override fun saveOrder(id: String): Boolean = prefs.edit().putString("order_$pubkey", id).commit()

    /**
     * Only the given plan's request and method are removed, so requests saved for other plans
     * remain and pendingPlan can fall back to them.
     */
    override fun clear(planId: Int): Boolean =
        prefs.edit()
            .remove("order_$pubkey")
            .remove("pending_plan_$pubkey")
            .remove("request_${pubkey}_$planId")
            .remove("method_${pubkey}_$planId")
            .commit()
}
