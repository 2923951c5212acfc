/*
 * Per-account checkout persistence, where each save or clear reports success as a Boolean.
 */
package com.obnerel.app.payment

internal interface CheckoutStore {
    fun orderId(): String?
    fun pendingPlan(): Int?
    fun requestKey(planId: Int): String?
    fun paymentMethod(planId: Int): String?
    fun saveRequest(planId: Int, key: String, paymentMethod: String): Boolean
    fun saveOrder(id: String): Boolean
    fun clear(planId: Int): Boolean
}
