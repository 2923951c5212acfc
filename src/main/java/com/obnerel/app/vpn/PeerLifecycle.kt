/*
 * Creates and revokes VPN peers on the server and records each new peer in a PendingPeerStore so
 * it can be revoked later. Both create and disconnect first confirm that the logged-in account
 * still has the expected pubkey, and then revoke every stored peer through release. Only after
 * that does create request a new peer and save its id. Any failure ends in an
 * IllegalStateException that carries a user-facing message.
 */
package com.obnerel.app.vpn

import com.obnerel.app.network.ApiService
import com.obnerel.app.network.dto.AccountInfo
import com.obnerel.app.network.dto.CreatePeerRequest
import com.obnerel.app.network.dto.CreatePeerResponse
import com.obnerel.app.network.dto.MeResponse
import com.obnerel.app.network.dto.RevokePeerRequest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PeerLifecycle(private val api: ApiService, private val store: PendingPeerStore) {
    suspend fun create(pubkey:String, request: CreatePeerRequest): Pair<AccountInfo, CreatePeerResponse> {
        val session = authenticatedAccount(pubkey)
        // Without a subscription this is the free-trial path. The server must report
        // trial_device_policy of at least 1, and the device hash must be exactly 64 lowercase hex
        // characters.
        if (session.subscription == null) {
            if (session.trial_device_policy < 1) {
                throw IllegalStateException("O servidor precisa ser atualizado para liberar um único teste por dispositivo. Planos pagos continuam disponíveis.")
            }
            val deviceHash = request.device_hash
            if (deviceHash == null || !Regex("^[0-9a-f]{64}$").matches(deviceHash)) {
                throw IllegalStateException("Não foi possível identificar este aparelho para o teste gratuito.")
            }
        }
        // authenticatedAccount has already rejected a null account, because its pubkey comparison
        // fails on null, so this assertion holds.
        val account = session.account!!
        // Earlier peers are revoked before a new one is requested. If any revocation fails, the
        // call throws and createPeer is never reached.
        release(pubkey)
        val response = api.createPeer(request); val body = response.body()
        // A response counts as successful only when the HTTP status succeeds, success is true and
        // config is not blank.
        if (!response.isSuccessful || body?.success != true || body.config.isNullOrBlank()) {
            throw IllegalStateException(response.apiError(body?.error ?: "Nao foi possivel criar a conexao VPN."))
        }
        // A missing, zero or negative peer id is rejected.
        val peerId = body.peer_id?.takeIf { it > 0 } ?: throw IllegalStateException("O servidor nao retornou um identificador valido da conexao.")
        if (!store.save(pubkey, requireNotNull(request.server_id), peerId)) {
            // Revoke the new peer on the server if it could not be recorded locally.
            withContext(NonCancellable) { runCatching { api.revokePeer(RevokePeerRequest(peerId)) } }
            throw IllegalStateException("Nao foi possivel guardar o estado da conexao neste dispositivo.")
        }
        return account to body
    }
    /**
     * When nothing is stored for this pubkey, no network call is made.
     */
    suspend fun disconnect(pubkey:String) { if (store.peers(pubkey).isNotEmpty()) { authenticatedAccount(pubkey); release(pubkey) } }

    private suspend fun authenticatedAccount(expectedPubkey:String): MeResponse {
        val response = api.me(); val body = response.body()
        if (!response.isSuccessful || body?.success != true || !body.logged_in || body.account?.pubkey != expectedPubkey) {
            throw IllegalStateException("Sessao expirada ou conta alterada. Entre novamente antes de conectar.")
        }
        return body
    }

    private suspend fun release(pubkey:String) {
        // Each entry is removed only after the server confirms its revocation. On the first
        // failure the loop throws, which leaves that entry and any later ones stored for another
        // attempt.
        store.peers(pubkey).forEach { (server, peerId) ->
            val response = api.revokePeer(RevokePeerRequest(peerId))
            if (!response.isSuccessful || response.body()?.success != true) throw IllegalStateException(response.apiError("Nao foi possivel encerrar a conexao anterior no servidor."))
            store.remove(server)
        }
    }
}
