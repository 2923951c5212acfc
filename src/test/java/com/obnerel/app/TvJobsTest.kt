/*
 * Drives TvActivity through its visible screen: each test launches it by TvLauncherActivity with
 * AppHost, clicks shown TextViews by their exact text and uses AppHost.settle until a condition or
 * text is reached. click settles until tv.busy is false, so the next step sees the result of the
 * job that was started. await fails with every text on screen if the wanted text never appears.
 * The tests cover the welcome screen and kept sessions, account creation with backup confirmation,
 * sign-in, the connect button, account refresh, plan checkout, server choice and auto-connect.
 */
package com.obnerel.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.obnerel.app.network.ApiClient
import com.obnerel.app.nostr.NostrCrypto
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.app.payment.AccountCheckoutStore
import com.obnerel.stubs.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TvJobsTest : AppTest() {
    /**
     * Set by start, so every test must call start before any helper that reads tv.
     */
    private lateinit var tv: TvActivity

    private fun start() {
        // The launcher activity must end up as a TvActivity, or the cast throws.
        tv = AppHost.launch(Intent(app, TvLauncherActivity::class.java)) as TvActivity
    }

    /**
     * Depth-first list of the view and all its descendants, hidden ones too. click filters for
     * shown views itself.
     */
    private fun views(view: View = tv.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    private fun click(text: String) {
        // Exact match on the full text, unlike shows, which matches a part. It throws if no shown
        // view matches.
        views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }.performClick()
        AppHost.settle { !tv.busy }
    }

    private fun shows(text: String) = AppHost.texts(tv.window.decorView).any { text in it }

    private fun await(text: String) {
        AppHost.settle(8000) { shows(text) }
        assertTrue("\"$text\" not on screen: ${AppHost.texts(tv.window.decorView)}", shows(text))
    }

    /**
     * single() requires exactly one connect button in the tree.
     */
    private val connectButton get() = views().filterIsInstance<TvConnectButton>().single()

    @Test
    fun s2_tvLauncherOpensWelcomeElseHomeForKeptSession() {
        start()
        await("Criar conta")
        val pubkey = signIn()
        newProcess()
        start()
        // After newProcess the second launch skips the welcome screen and opens the account, named
        // by the first 8 characters of the pubkey.
        await("Conta ${pubkey.take(8)}")
    }

    @Test
    fun t1_createAccountNeedsBackupConfirmation() {
        start()
        click("Criar conta")
        // The new private key itself is shown for backup.
        await(SecureKeyStorage(app).getPrivateKey()!!)
        click("Continuar")
        // Continuing without ticking the box only warns and keeps pendingBackup.
        await("Guarde sua chave e marque a confirmação antes de continuar.")
        assertNotNull(tv.pendingBackup)
        views().filterIsInstance<CheckBox>().single().performClick()
        click("Continuar")
        await("Conta ")
        assertTrue(tv.signedIn)
        assertNull(tv.pendingBackup)
    }

    @Test
    fun t1_signInWithStoredOrTypedKey() {
        // An identity is stored before launch, so the option to sign in with the saved key is
        // offered.
        auth().createNewIdentity()
        start()
        click("Entrar com a chave salva")
        await("Conta ")
        click("Sair")
        await("Criar conta")
        val input = views().filterIsInstance<EditText>().single()
        input.setText("123")
        click("Entrar com chave existente")
        // "123" is refused for its length, then the same field takes an upper-case valid key.
        await("Chave invalida. Confira os 64 caracteres.")
        val key = NostrCrypto.generateKeypair().privateKeyHex
        input.setText(key.uppercase())
        click("Entrar com chave existente")
        await("Conta ${NostrCrypto.getPublicKey(key).take(8)}")
    }

    @Test
    fun t2_connectButtonConnectsOnClickAndDisconnectsOnDpad() {
        signIn()
        start()
        await("Servidor: Sao Paulo")
        connectButton.performClick()
        // The description changes at once on click, before the connection finishes.
        assertEquals("Aguarde…", connectButton.contentDescription)
        AppHost.settle(8000) { tv.vpn.session.value.connected && !tv.busy }
        await("Conectado a Sao Paulo")
        assertEquals("Desconectar", connectButton.contentDescription)
        connectButton.requestFocus()
        // Both DOWN and UP of DPAD_CENTER go to the focused button, which then disconnects.
        tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        AppHost.settle(8000) { !tv.vpn.session.value.connected && !tv.busy }
        assertEquals("Conectar", connectButton.contentDescription)
    }

    @Test
    fun t2_performShowsItsMessageOnFailure() {
        signIn()
        start()
        await("Servidor: Sao Paulo")
        // With api closed the connect job fails. The generic message appears, busy is cleared and
        // the button reads "Conectar" again.
        api.close()
        connectButton.performClick()
        await("Não foi possível concluir. Verifique a conexão e tente novamente.")
        assertFalse(tv.busy)
        assertEquals("Conectar", connectButton.contentDescription)
    }

    @Test
    fun t3_accountRefreshesEvery10sSurvivesAFailureAndOnUpdate() {
        val pubkey = signIn()
        start()
        await("Conta ")
        // A change made only on the api side reaches tv.account without any click, through the
        // periodic refresh.
        api.accounts.getValue(pubkey).trialBytesUsed = 1_000
        AppHost.settle(8000) { tv.account?.trial_bytes_used == 1_000L }
        assertEquals(1_000L, tv.account?.trial_bytes_used)
        // The server forgets the session: the next rounds fail, and the loop goes on.
        runBlocking { ApiClient.service.logout() }
        AppHost.settle(2000)
        // After signing in again the refresh shows 2000, so the loop kept running through the
        // failed rounds.
        runBlocking { auth().login() }
        api.accounts.getValue(pubkey).trialBytesUsed = 2_000
        AppHost.settle(8000) { tv.account?.trial_bytes_used == 2_000L }
        assertEquals(2_000L, tv.account?.trial_bytes_used)
        click("Atualizar")
        await("Conta atualizada.")
    }

    @Test
    fun t4_plansCheckoutShowsQrStatusAndNewChargeAfterPayment() {
        val pubkey = signIn()
        start()
        await("Conta ")
        click("Planos")
        await("Mensal - R$ 19,90")
        click("Mensal - R$ 19,90")
        await("Situação: waiting")
        await("19,90")
        // The QR image must have a drawable, and "Nova cobrança" stays hidden while the order
        // waits.
        assertNotNull(views().filterIsInstance<ImageView>().single { it.contentDescription == "QR Code do pagamento" }.drawable)
        assertFalse(shows("Nova cobrança"))
        // An order left pending is shown again when the plans are opened anew.
        click("Voltar")
        click("Planos")
        await("Situação: waiting")
        // The single order is marked finished and paid directly, since nothing else would pay it.
        api.orders.values.single().apply { status = "finished"; paid = true }
        click("Atualizar pagamento")
        await("Situação: finished")
        click("Nova cobrança")
        await("Mensal - R$ 19,90")
        // A new charge clears the stored order id for this pubkey and returns to the plans.
        assertNull(AccountCheckoutStore(app, pubkey).orderId())
    }

    @Test
    fun t5_serversPickTheServerToConnectTo() {
        signIn()
        start()
        await("Servidor: Sao Paulo")
        click("Servidores")
        click("Frankfurt (de)")
        await("Servidor: Frankfurt (de)")
        connectButton.performClick()
        AppHost.settle(8000) { tv.vpn.session.value.connected }
        // Connecting after picking Frankfurt uses server id 2.
        assertEquals(2, tv.vpn.session.value.serverId)
    }

    @Test
    fun t6_autoConnectsOnceAfterSignInAndSignOutEndsTheSession() {
        // Auto-connect is enabled before sign-in, so signing in with the saved key connects once:
        // one peer on the api.
        app.vpn.settings.updateAutoConnect(true)
        val pubkey = NostrCrypto.getPublicKey(auth().createNewIdentity())
        start()
        click("Entrar com a chave salva")
        AppHost.settle(8000) { tv.vpn.session.value.connected && !tv.busy }
        assertTrue(tv.autoConnectAttempted)
        assertEquals(1, api.peerIds(pubkey).size)
        click("Sair")
        await("Criar conta")
        assertFalse(tv.vpn.session.value.connected)
        // Signing out disconnects, resets the auto-connect flag and leaves no peer for the pubkey.
        assertFalse(tv.autoConnectAttempted)
        assertTrue(api.peerIds(pubkey).isEmpty())
    }
}
