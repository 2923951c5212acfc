/*
 * Continues to sign-in only once the confirmation box is checked; otherwise it warns.
 */
package com.obnerel.app

import android.widget.CheckBox

internal fun TvActivity.continueBackup(confirm: CheckBox) {
    if (confirm.isChecked) {
        pendingBackup = null
        login()
    } else {
        showMessage("Guarde sua chave e marque a confirmação antes de continuar.")
    }
}
