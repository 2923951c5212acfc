package com.obnerel.app.auth

import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.NostrEventDto
import com.obnerel.app.network.dto.VerifyRequest
import com.obnerel.app.nostr.NostrCrypto
import com.obnerel.app.nostr.SecureKeyStorage

/**
 * Orquestra a identidade local e o fluxo de login challenge/response.
 *
 * O servidor nunca recebe a chave privada. Ele entrega um desafio, o app o
 * assina localmente como um evento Nostr e envia o evento assinado para
 * verificacao.
*/
class AuthRepository(private val keyStorage: SecureKeyStorage) {

    fun hasLocalIdentity(): Boolean = keyStorage.hasIdentity()

    /** Gera uma nova identidade no aparelho e a persiste de forma segura. */
    fun createNewIdentity(): String {
        val kp = NostrCrypto.generateKeypair()
        keyStorage.savePrivateKey(kp.privateKeyHex)
        // Returns the private key hex to the caller; storage keeps the same value.
        return kp.privateKeyHex
    }

    /** Restaura uma identidade existente a partir da chave privada (hex). */
    fun restoreIdentity(privateKeyHex: String): Boolean {
        // Surrounding whitespace and uppercase hex are accepted and stored in lowercase form.
        val normalized = privateKeyHex.trim().lowercase()
        // Only exactly 64 hex characters are accepted; anything else is rejected without touching
        // stored keys.
        if (!normalized.matches(Regex("^[0-9a-f]{64}$"))) return false
        keyStorage.savePrivateKey(normalized)
        return true
    }

    fun forgetLocalIdentity() = keyStorage.clear()

    /** Executa o login challenge/response completo contra o backend. */
    suspend fun login(): AuthResult {
        val privateKey = keyStorage.getPrivateKey()
            ?: return AuthResult.Failure("Nenhuma chave encontrada neste dispositivo.")
        val api = ApiClient.service
        val challengeResponse = try { api.getChallenge() }
            catch (e: Exception) { return AuthResult.Failure("Erro de rede ao obter desafio: ${e.message ?: "sem detalhes"}") }
        val challenge = challengeResponse.body()
        // A non-null nonce is required here, so it can be passed to signChallenge below without a
        // null check.
        if (!challengeResponse.isSuccessful || challenge?.success != true || challenge.nonce == null) {
            // The server's own error text is preferred over the generic message with the HTTP
            // code.
            return AuthResult.Failure(challenge?.error ?: "Nao foi possivel obter o desafio de login. HTTP ${challengeResponse.code()}.")
        }
        val signed = try {
            NostrCrypto.signChallenge(privateKey, challenge.nonce)
        } catch (e: Exception) {
            return AuthResult.Failure("Erro ao assinar desafio: ${e.message ?: "sem detalhes"}")
        }

        // Only the signed event is sent; the private key never leaves the device.
        val verifyResponse = try {
            api.verifyEvent(
                VerifyRequest(
                    event = NostrEventDto(
                        id = signed.id,
                        pubkey = signed.pubkey,
                        created_at = signed.createdAt,
                        kind = signed.kind,
                        tags = signed.tags,
                        content = signed.content,
                        sig = signed.sig
                    )
                )
            )
        } catch (e: Exception) {
            return AuthResult.Failure("Erro de rede ao verificar assinatura: ${e.message ?: "sem detalhes"}")
        }
        val verify = verifyResponse.body()
        if (!verifyResponse.isSuccessful || verify?.success != true) {
            return AuthResult.Failure(verify?.error ?: "Falha ao verificar assinatura. HTTP ${verifyResponse.code()}.")
        }
        // Falls back to the locally derived pubkey when the server omits it.
        return AuthResult.Success(pubkey = verify.pubkey ?: signed.pubkey)
    }

    /**
     * The local session is cleared even if the logout request throws.
     */
    suspend fun logout() { try { ApiClient.service.logout() } finally { ApiClient.clearSession() } }
}
