/*
 * Extracts a display message from a failed Retrofit response's JSON error field, flattened to one
 * line and capped at 240 characters, or else returns fallback.
 */
package com.obnerel.app.payment

import com.google.gson.Gson
import com.obnerel.app.network.dto.SimpleResponse
import retrofit2.Response

internal fun Response<*>.paymentError(fallback: String): String = try {
    Gson().fromJson(errorBody()?.string(), SimpleResponse::class.java)
        ?.error?.replace(Regex("[\\r\\n\\t]"), " ")?.take(240)?.takeIf(String::isNotBlank) ?: fallback
} catch (_: Exception) {
    fallback
}
