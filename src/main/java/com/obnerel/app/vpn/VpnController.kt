package com.obnerel.app.vpn

import com.google.gson.Gson
import com.obnerel.app.network.dto.SimpleResponse
import retrofit2.Response

fun Response<*>.apiError(fallback: String): String {
    val message = try {
        // Any parse failure or unreadable error body yields null, so the fallback message is used.
        Gson().fromJson(errorBody()?.string(), SimpleResponse::class.java)?.error
    } catch (e: Exception) {
        null
    }
        ?.replace("[\\r\\n\\t]".toRegex(), " ")
        ?.take(240)
        ?.takeIf { it.isNotBlank() }
        ?: fallback

    // Always appends the status code, e.g. "Invalid key (HTTP 400)".
    return "$message (HTTP ${code()})"
}
