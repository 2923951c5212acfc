/*
 * Turns the device's Android ID into a salted SHA-256 hex identifier for trial tracking. It
 * returns null for missing, malformed or rejected IDs.
 */
package com.obnerel.app.trial

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

fun trialDeviceHash(androidId: String?): String? {
    val canonical = androidId?.trim()?.lowercase() ?: return null
    // Only 1–16 hex digits pass after trimming and lowercasing. Padding then turns "abc" into
    // "0000000000000abc".
    if (!Regex("^[0-9a-f]{1,16}$").matches(canonical)) return null
    val normalized = canonical.padStart(16, '0')
    val invalid = setOf(
        "0000000000000000",
        "ffffffffffffffff",
        "9774d56d682e549c",
    )
    // Values in this set are rejected after padding.
    if (normalized in invalid) return null
    return MessageDigest.getInstance("SHA-256")
        .digest("teixugo-vpn:trial-device:v1|$normalized".toByteArray())
        .joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Any exception while reading the setting yields null.
 */
fun Context.trialDeviceHash(): String? = runCatching {
    trialDeviceHash(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
}.getOrNull()
