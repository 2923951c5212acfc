/*
 * Starts the phone interface. It sets up the shared API client, then either hands off to
 * TvActivity and closes itself, or builds one key storage and one AuthRepository for the Compose
 * screens. A blank surface shows until a me() call settles whether a kept session is still signed
 * in. Then HomeScreen or OnboardingScreen is shown, and each screen's callback flips that state to
 * switch to the other screen.
 */
package com.obnerel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obnerel.app.auth.AuthRepository
import com.obnerel.app.network.ApiClient
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.app.ui.screens.HomeScreen
import com.obnerel.app.ui.screens.OnboardingScreen
import com.obnerel.app.ui.theme.ObneRelTheme

/** Phone entry point; hands over to TvActivity when the TV layout applies. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comes before the me() call below and before app.vpn first builds the lazy VpnController,
        // which needs the service.
        ApiClient.init(this)
        val fromTvLauncher = intent.getBooleanExtra("from_tv_launcher", false)
        if (usesTvLayout(fromTvLauncher)) {
            // The launcher flag is passed on unchanged, and finish plus return keep this activity
            // from also building its Compose screens.
            startActivity(Intent(this, TvActivity::class.java).putExtra("from_tv_launcher", fromTvLauncher))
            finish()
            return
        }
        val app = application as ObneRelApplication
        val keyStorage = SecureKeyStorage(this)
        val auth = AuthRepository(keyStorage)
        setContent {
            ObneRelTheme(darkTheme = !app.vpn.settings.lightTheme) {
                // null until the server says whether a session kept from an earlier opening is
                // still signed in.
                var signedIn by remember { mutableStateOf<Boolean?>(null) }
                LaunchedEffect(Unit) {
                    // An exception, an empty body or any logged_in other than true all count as
                    // signed out, so a network failure opens onboarding instead of leaving the
                    // blank surface up.
                    signedIn = runCatching { ApiClient.service.me().body()?.logged_in == true }.getOrDefault(false)
                }
                when (signedIn) {
                    null -> Surface(Modifier.fillMaxSize()) {}
                    true -> HomeScreen(auth, keyStorage, app) { signedIn = false }
                    false -> OnboardingScreen(auth) { signedIn = true }
                }
            }
        }
    }
}
