/*
 * Formats seconds as zero-padded hours:minutes:seconds, treating negatives as zero; 3725 gives
 * 01:02:05.
 */
package com.obnerel.app.vpn

import java.util.Locale

internal fun connectionDuration(seconds: Long): String {
    val value = seconds.coerceAtLeast(0)
    return "%02d:%02d:%02d".format(Locale.US, value / 3_600, value / 60 % 60, value % 60)
}
