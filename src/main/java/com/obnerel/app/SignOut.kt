/*
 * Disconnects, logs out and resets session state; a failed disconnect throws before logout.
 */
package com.obnerel.app

internal suspend fun TvActivity.signOut() {
    vpn.disconnect(account?.pubkey).getOrThrow()
    auth.logout()
    signedIn = false
    account = null
    autoConnectAttempted = false
    showWelcome()
}
