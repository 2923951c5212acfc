/*
 * Reloads account data before opening the plans screen so it is current.
 */
package com.obnerel.app

internal suspend fun TvActivity.refreshAndShowPlans() {
    refresh()
    showShell("Planos")
}
