/*
 * Accumulates a session's traffic total from cumulative rx/tx counter samples and treats any
 * counter drop as a reset. The reported total comes from the larger of the counted figure and the
 * highest externally reconciled figure.
 */
package com.obnerel.app.vpn

internal class SessionMetrics(initialTotal: Long = 0L) {
    private var previousRx = 0L
    private var previousTx = 0L
    private var countedTotal = initialTotal.coerceAtLeast(0L)
    private var reportedTotal = countedTotal

    val total: Long get() = maxOf(countedTotal, reportedTotal)

    fun reconcile(reported: Long) {
        reportedTotal = maxOf(reportedTotal, reported.coerceAtLeast(0L))
    }

    fun sample(rx: Long, tx: Long): Long {
        // A negative sample is ignored and leaves the previous counter values unchanged.
        if (rx < 0 || tx < 0) return total
        // A drop, for example from 500 to 120, is taken as a reset, so the full 120 is counted.
        val rxDelta = if (rx >= previousRx) rx - previousRx else rx
        val txDelta = if (tx >= previousTx) tx - previousTx else tx
        previousRx = rx; previousTx = tx
        countedTotal = countedTotal.saturatedAdd(rxDelta.saturatedAdd(txDelta))
        return total
    }

    /**
     * The result is capped at Long.MAX_VALUE instead of wrapping to a negative value.
     */
    private fun Long.saturatedAdd(delta: Long): Long = if (this > Long.MAX_VALUE - delta) Long.MAX_VALUE else this + delta
}
