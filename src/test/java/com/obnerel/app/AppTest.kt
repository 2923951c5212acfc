package com.obnerel.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obnerel.app.auth.AuthRepository
import com.obnerel.app.auth.AuthResult
import com.obnerel.app.network.ApiClient
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.stubs.ApiStandIn
import com.obnerel.stubs.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each test is a new process of the app, with its own API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var api: ApiStandIn
    val app: ObneRelApplication get() = RuntimeEnvironment.getApplication() as ObneRelApplication

    @Before
    fun bootProcess() {
        api = AppHost.boot()
        newProcess()
    }

    @After
    fun stopServer() = api.close()

    /** ApiClient keeps its client for the life of the process; forgetting it starts a new one. */
    fun newProcess() {
        ApiClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(null, null)
        ApiClient.init(app)
    }

    fun auth() = AuthRepository(SecureKeyStorage(app))

    /** Signs in through the app's AuthRepository with a new key; returns the pubkey. */
    fun signIn(): String {
        val auth = auth()
        auth.createNewIdentity()
        return (runBlocking { auth.login() } as AuthResult.Success).pubkey
    }

    fun ComposeTestRule.click(text: String) {
        val node = onAllNodesWithText(text).onFirst()
        // Only nodes inside a scrolling column can be scrolled to; the tabs can't.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun ComposeTestRule.await(text: String, substring: Boolean = false, millis: Long = 8000) =
        AppHost.settle(millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
