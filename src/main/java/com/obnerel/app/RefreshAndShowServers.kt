/*
 * Reloads account data before opening the servers screen so it is current.
 */
package com.obnerel.app

internal suspend fun TvActivity.refreshAndShowServers() {
    refresh()
    showShell("Servidores")
}
