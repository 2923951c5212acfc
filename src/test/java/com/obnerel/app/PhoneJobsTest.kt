package com.obnerel.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.obnerel.app.network.PersistentCookieJar
import com.obnerel.app.nostr.NostrCrypto
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.stubs.AppHost
import com.obnerel.stubs.ShadowGoBackend
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhoneJobsTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Each launch is recorded so closeActivities closes it, including tests that launch again
     * after newProcess.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    private fun openHome(): String {
        val pubkey = signIn()
        launch()
        // Home counts as ready once the account line with the first 8 pubkey characters and the
        // server line have appeared.
        compose.await("Conta ${pubkey.take(8)}", substring = true)
        compose.await("Servidor: ", substring = true)
        return pubkey
    }

    /** PlansView asks for the order every 5 s of the composition's clock. */
    private fun awaitPoll(text: String) {
        // Up to six steps of 5 seconds, so 30 seconds of composition time. It stops at the first
        // step where the text is present and returns quietly if the text never shows.
        repeat(6) {
            compose.mainClock.advanceTimeBy(5_000)
            compose.await(text, millis = 1_000)
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
        }
    }

    private fun connect() {
        compose.click("Conectar")
        // The button text changing to Desconectar marks the session as up.
        compose.await("Desconectar")
    }

    @Test
    fun s1_keptSessionOpensHomeElseOnboarding() {
        // With no session, onboarding appears; after signIn and a new process, the kept session
        // opens home.
        launch()
        compose.await("Criar conta")
        compose.onNodeWithText("Entrar com chave existente").assertExists()
        val pubkey = signIn()
        // newProcess drops ApiClient's client, so home can only come from what PersistentCookieJar
        // stored.
        newProcess()
        launch()
        compose.await("Servidor: ", substring = true)
        compose.onNodeWithText("Conta ${pubkey.take(8)}", substring = true).assertExists()
        compose.onNodeWithText("Conectar").assertIsEnabled()
        // A response setting two cookies, then one setting one of them anew: every cookie, the
        // session too, stays across a restart.
        val url = api.url.toHttpUrl()
        PersistentCookieJar(app).saveFromResponse(url, listOf("lang=pt", "theme=dark").map { Cookie.parse(url, it)!! })
        PersistentCookieJar(app).saveFromResponse(url, listOf(Cookie.parse(url, "lang=en")!!))
        val kept = PersistentCookieJar(app).loadForRequest(url).associate { it.name to it.value }
        // lang=en replaced lang=pt rather than adding a second lang cookie, while theme and
        // session stayed.
        assertEquals(setOf("session", "lang", "theme"), kept.keys)
        assertEquals("en", kept["lang"])
        newProcess()
        launch()
        compose.await("Conta ${pubkey.take(8)}", substring = true)
    }

    @Test
    fun p1_createAccountShowsKeyThenSignsIn() {
        launch()
        compose.await("Criar conta")
        compose.click("Criar conta")
        // The key shown is the one SecureKeyStorage holds, and Continuar stays disabled until the
        // only toggle on the page is ticked.
        compose.onNodeWithText(SecureKeyStorage(app).getPrivateKey()!!).assertExists()
        compose.onNodeWithText("Continuar").assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Continuar").assertIsEnabled()
        compose.click("Continuar")
        compose.await("Conta ", substring = true)
        assertEquals(1, api.accounts.size)
    }

    @Test
    fun p1_failedSignInShowsItsMessage() {
        launch()
        compose.await("Criar conta")
        compose.click("Criar conta")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        api.close()
        compose.click("Continuar")
        compose.await("Erro de rede ao obter desafio", substring = true)
        compose.onNodeWithText("Guarde sua chave").assertExists()
    }

    @Test
    fun p2_signInWithExistingKeyAcceptsSpacesAndCapitals() {
        val key = NostrCrypto.generateKeypair().privateKeyHex
        launch()
        compose.await("Entrar com chave existente")
        compose.click("Entrar com chave existente")
        val field = compose.onNode(hasSetTextAction())
        // A short key is refused and the field keeps its text. The real key, padded with spaces
        // and in upper case, is then accepted and stored exactly as generated.
        field.performTextInput("abc123")
        compose.click("Entrar")
        compose.await("Chave invalida. Confira os 64 caracteres.")
        field.assert(hasText("abc123"))
        field.performTextClearance()
        field.performTextInput("  ${key.uppercase()} ")
        compose.click("Entrar")
        compose.await("Conta ", substring = true)
        assertEquals(key, SecureKeyStorage(app).getPrivateKey())
        assertTrue(NostrCrypto.getPublicKey(key) in api.accounts)
    }

    @Test
    fun p3_connectShowsSessionDisconnectRevokesAndTrialStopsAtCap() {
        val pubkey = signIn()
        // A cap of 10000 bytes: 8000 received plus 3000 sent makes 11000, over the cap, so the
        // session must end on its own and its peer be revoked.
        api.accounts.getValue(pubkey).trialBytesCap = 10_000
        launch()
        compose.await("Servidor: ", substring = true)
        compose.onNodeWithText("Teste gratuito", substring = true).assertExists()
        connect()
        // The substring matches any duration under ten seconds.
        compose.await("Conectado a Sao Paulo: 00:00:0", substring = true)
        assertEquals(1, api.peerIds(pubkey).size)
        compose.click("Desconectar")
        compose.await("Conectar")
        assertTrue(api.peerIds(pubkey).isEmpty())

        connect()
        ShadowGoBackend.receivedBytes = 8_000
        ShadowGoBackend.sentBytes = 3_000
        AppHost.settle(8000) { !app.vpn.session.value.connected && api.peerIds(pubkey).isEmpty() }
        assertFalse(app.vpn.session.value.connected)
        assertEquals(11_000, app.vpn.usedBytes(pubkey, 0))
        assertTrue(api.peerIds(pubkey).isEmpty())
    }

    @Test
    fun p3_connectRefusedByTrialRuleShowsServerReason() {
        val pubkey = signIn()
        // Used is set equal to the cap, so connect is refused and the server's reason is shown.
        api.accounts.getValue(pubkey).trialBytesUsed = api.accounts.getValue(pubkey).trialBytesCap
        launch()
        compose.await("Servidor: ", substring = true)
        compose.click("Conectar")
        compose.await("O teste gratuito chegou ao limite", substring = true)
        assertFalse(app.vpn.session.value.connected)
    }

    @Test
    fun p4_serversFavouritesAndChoice() {
        openHome()
        compose.click("Servidores")
        compose.await("Frankfurt")
        compose.onNodeWithText("Alemanha").assertExists()
        // Tapping the second ☆ makes server 2 the only favourite, and the list then puts it first.
        compose.onAllNodesWithText("☆")[1].performClick()
        assertEquals(setOf("2"), app.vpn.settings.favorites)
        // Favourites are listed first.
        compose.onAllNodesWithText("★").onFirst().assertExists()
        assertTrue(compose.onNodeWithText("Frankfurt").fetchSemanticsNode().positionInRoot.y <
            compose.onNodeWithText("Sao Paulo").fetchSemanticsNode().positionInRoot.y)
        compose.click("Frankfurt")
        compose.await("Alemanha - Frankfurt", substring = true)
        // The toggle on the chosen server's view clears the favourite again; the connection that
        // follows uses server 2.
        compose.onNode(isToggleable()).performClick()
        assertEquals(emptySet<String>(), app.vpn.settings.favorites)
        connect()
        assertEquals(2, app.vpn.session.value.serverId)
    }

    @Test
    fun p5_pixCheckoutShowsCodeAndConfirmedPaymentRefreshesAccount() {
        openHome()
        compose.click("Planos")
        compose.await("Pagar com Pix")
        compose.click("Pagar com Pix")
        compose.await("Copiar codigo Pix")
        compose.await("Aguardando pagamento.")
        compose.onNodeWithContentDescription("QR Code Pix deste pedido").assertExists()
        // The code on screen and the copied clipboard text start the same way.
        compose.onNode(hasText("000201", substring = true)).assertExists()
        compose.click("Copiar codigo Pix")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("000201"))

        // The single order is marked finished and paid; the next poll shows completion, and home
        // then shows the monthly plan.
        api.orders.values.single().apply { status = "finished"; paid = true }
        awaitPoll("Pagamento concluido.")
        compose.onNodeWithText("Renovar plano").assertExists()
        compose.click("Início")
        compose.await("Plano Mensal até", substring = true)
    }

    @Test
    fun p5_pendingRequestResumesAsCryptoCheckoutThenNewCharge() {
        val pubkey = signIn()
        // A pending request for plan 2 is written straight into the checkout preferences, so
        // Planos offers to resume it and disables Pix.
        app.getSharedPreferences("teixugo_checkout", Context.MODE_PRIVATE).edit()
            .putString("request_${pubkey}_2", "0123456789abcdef0123456789abcdef").commit()
        launch()
        compose.await("Servidor: ", substring = true)
        compose.click("Planos")
        compose.await("Retomar pagamento")
        compose.onNodeWithText("Pagar com Pix").assertIsNotEnabled()
        compose.click("Retomar pagamento")
        compose.await("Abrir pagamento")
        // Resuming opens an ACTION_VIEW intent; settle waits until its start is recorded.
        AppHost.settle { shadowOf(app).peekNextStartedActivity() != null }
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith("https://nowpayments.io/"))

        // Once the order expires, a new charge is offered, after which Pix is enabled again.
        api.orders.values.single().status = "expired"
        awaitPoll("Criar nova cobranca")
        compose.click("Criar nova cobranca")
        compose.await("Pagar com Pix")
        compose.onAllNodesWithText("Pagar com Pix").onFirst().assertIsEnabled()
    }

    @Test
    fun p6_settingsThemeAutoConnectHistoryKeyLayoutAndSignOut() {
        val pubkey = openHome()
        connect()
        compose.click("Desconectar")
        compose.await("Conectar")
        compose.click("Ajustes")
        compose.click("Tema: escuro")
        // Choosing Claro stores lightTheme at once, and the label follows.
        compose.click("Claro")
        assertTrue(app.vpn.settings.lightTheme)
        compose.await("Tema: claro")
        compose.onNode(isToggleable()).performClick()
        assertTrue(app.vpn.settings.autoConnect)

        compose.onNodeWithText("Sao Paulo - ", substring = true).assertExists()
        // Clearing needs a second confirming tap, after which this account's history is empty.
        compose.click("Limpar histórico")
        compose.click("Limpar")
        compose.await("Nenhuma conexão registrada.")
        assertTrue(app.vpn.settings.history(pubkey).isEmpty())

        compose.click("Chave da conta")
        compose.onNodeWithText(SecureKeyStorage(app).getPrivateKey()!!).assertExists()
        compose.click("Fechar")

        compose.click("Layout: Automática")
        // Choosing the TV layout relaunches MainActivity with a cleared task and saves the
        // preference.
        compose.click(DeviceLayoutPreference.TV.label)
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(DeviceLayoutPreference.TV, app.deviceLayoutPreference())

        // After sign-out, onboarding shows, and a fresh process shows it too, since no kept
        // session opens home.
        compose.click("Sair")
        compose.await("Criar conta")
        newProcess()
        launch()
        compose.await("Criar conta")
    }

    @Test
    fun p7_autoConnectConnectsOnceAfterSignIn() {
        // Auto-connect is on before the account exists. It connects once after sign-in, and after
        // the user disconnects, a recreated activity does not connect again.
        app.vpn.settings.updateAutoConnect(true)
        val scenario = launch()
        compose.await("Criar conta")
        compose.click("Criar conta")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.click("Continuar")
        compose.await("Desconectar")
        compose.click("Desconectar")
        compose.await("Conectar")
        scenario.recreate()
        compose.await("Conectar")
        // Gives any late auto-connect one second to happen before the check.
        AppHost.settle(1000)
        assertFalse(app.vpn.session.value.connected)
    }
}
