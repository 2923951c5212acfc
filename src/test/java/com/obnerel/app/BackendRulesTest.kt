package com.obnerel.app

import android.content.Context
import android.provider.Settings
import com.obnerel.app.auth.AuthResult
import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.CreatePeerRequest
import com.obnerel.app.payment.AccountCheckoutStore
import com.obnerel.app.payment.TvCheckoutSession
import com.obnerel.app.trial.trialDeviceHash
import com.obnerel.stubs.AppHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendRulesTest : AppTest() {
    /**
     * Lazy, so the request runs after bootProcess has set up ApiClient.
     */
    private val plans by lazy { runBlocking { ApiClient.service.getPlans() }.body()!!.plans }

    /** VpnController works on the main looper, which a runBlocking on the main thread would stop. */
    private fun <T> onMain(block: suspend () -> T): T {
        // The block runs on Dispatchers.Main and settle waits up to 10 seconds for it; runBlocking
        // then only collects a result that is already done.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        AppHost.settle(10_000) { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Every connection in these tests uses server id 1 with the name Sao Paulo.
     */
    private fun connect(pubkey: String) = onMain { app.vpn.connect(pubkey, 1, "Sao Paulo") }

    @Test
    fun loginSignsInWithTheStoredKeyOnly() {
        assertEquals(AuthResult.Failure("Nenhuma chave encontrada neste dispositivo."), runBlocking { auth().login() })
        val pubkey = signIn()
        assertTrue(runBlocking { ApiClient.service.me() }.body()!!.logged_in)
        assertTrue(pubkey in api.accounts)
    }

    @Test
    fun trialNeedsAnIdentifiedDevice() {
        // With this ANDROID_ID the connect is expected to fail with the device message.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0000000000000000")
        val result = connect(signIn())
        assertEquals("Não foi possível identificar este aparelho para o teste gratuito.", result.exceptionOrNull()?.message)
    }

    @Test
    fun trialIsOneAccountPerDevice() {
        val first = signIn()
        assertTrue(connect(first).isSuccess)
        // The first session is ended, then a second account on the same device is refused with the
        // server's 403 text.
        assertTrue(onMain { app.vpn.disconnect(first) }.isSuccess)
        val second = connect(signIn())
        assertEquals("Este aparelho ja usou o teste gratuito com outra conta. (HTTP 403)", second.exceptionOrNull()?.message)
    }

    @Test
    fun aRecordedPeerIsRevokedBeforeANewOneIsCreated() {
        val pubkey = signIn()
        // A peer made directly through the API, then recorded under the pending_peer key for this
        // pubkey and server 1.
        val left = runBlocking { ApiClient.service.createPeer(CreatePeerRequest("TV", 1, app.trialDeviceHash())) }.body()!!.peer_id!!
        val prefs = app.getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE)
        prefs.edit().putInt("pending_peer_${pubkey}_1", left).commit()
        assertTrue(connect(pubkey).isSuccess)
        // After connecting, the recorded peer is gone and exactly one new peer remains.
        assertFalse(left in api.peerIds(pubkey))
        assertEquals(1, api.peerIds(pubkey).size)
        // A recorded peer that the server can't revoke stops the next connection.
        onMain { app.vpn.disconnect(pubkey) }
        prefs.edit().putInt("pending_peer_${pubkey}_1", 999).commit()
        assertEquals("Conexao nao encontrada. (HTTP 404)", connect(pubkey).exceptionOrNull()?.message)
        assertTrue(api.peerIds(pubkey).isEmpty())
    }

    @Test
    fun tvCheckoutIsIdempotentOnePlanAtATimeAndClearsOnlyWhenDone() = runBlocking {
        val pubkey = signIn()
        val store = AccountCheckoutStore(app, pubkey)
        val session = TvCheckoutSession(pubkey, ApiClient.service, store)
        // A request saved before its order came back is resumed with the same key.
        store.saveRequest(1, "00112233445566778899aabbccddeeff", "pix")
        // The saved request is for plan 1, so starting a different plan is refused with the resume
        // message.
        val refused = runCatching { session.start(plans[1]) }.exceptionOrNull()
        assertEquals("Retome o pagamento do plano anterior antes de escolher outro.", refused?.message)
        val order = session.start(plans[0])
        assertEquals("fastdepix", order.provider)
        assertEquals(order, session.start(plans[0]))
        assertEquals(order.id, TvCheckoutSession(pubkey, ApiClient.service, store).start(plans[1]).id)
        assertEquals(1, api.orders.size)

        val waiting = runCatching { session.clearCompleted() }.exceptionOrNull()
        assertEquals("O pedido ainda está em andamento ou em verificação. Não crie outra cobrança.", waiting?.message)
        api.orders.getValue(order.id).apply { status = "finished"; paid = true }
        assertTrue(session.refresh()!!.paid)
        session.clearCompleted()
        assertNull(store.orderId())
        assertNull(session.pendingPlanId)
    }
}
