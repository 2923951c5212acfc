/*
 * Reloads account data first, then tells the user it was updated.
 */
package com.obnerel.app

internal suspend fun TvActivity.refreshAndNotifyUpdated() {
    refresh()
    showMessage("Conta atualizada.")
}
