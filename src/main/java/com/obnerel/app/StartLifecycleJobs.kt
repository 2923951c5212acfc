package com.obnerel.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun TvActivity.startLifecycleJobs(scope: CoroutineScope) {
    // Each session emission redraws connection state; the collector runs until the scope is
    // cancelled.
    scope.launch { vpn.session.collect { updateConnection() } }
    scope.launch {
        // Periodic account refresh while signed in and idle; a failed refresh waits for the next
        // round instead of ending the loop.
        while (true) {
            if (signedIn && !busy) runCatching { refresh() }
            delay(10_000)
        }
    }
}
