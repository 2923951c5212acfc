/*
 * Clears the account's history in local settings, then closes the open dialog by nulling its
 * state.
 */
package com.obnerel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obnerel.app.network.dto.AccountInfo
import com.obnerel.app.settings.LocalSettings

internal class ClearHistoryAction(private val account: AccountInfo?, private val settings: LocalSettings, private val dialogState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // A null account skips the clearing, but the dialog still closes.
        account?.let { settings.clearHistory(it.pubkey) }
        dialogState.value = null
    }
}
