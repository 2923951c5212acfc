package com.obnerel.app.nostr

import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Crypto NIP-01 com vendor direto da secp256k1-kmp.
 *
 * A assinatura sai em formato Schnorr-BIP340 (64 bytes) via signSchnorr(),
 * calculada sobre o conteúdo em claro.
 */
object NostrCrypto {

    private val secp256k1 = Secp256k1.get()

    /** Gera um novo par de chaves secp256k1 (hex). */
    fun generateKeypair(): NostrKeypair {
        val random = SecureRandom()
        var privKeyBytes: ByteArray
        // Retries until the 32 random bytes form a valid secret key (nonzero and below the curve
        // order), so the loop almost always runs once.
        do {
            privKeyBytes = ByteArray(32)
            random.nextBytes(privKeyBytes)
        } while (!secp256k1.secKeyVerify(privKeyBytes))

        val pubKeyBytes = secp256k1.pubkeyCreate(privKeyBytes)
        val xOnlyPubKey = toXOnly(pubKeyBytes)

        return NostrKeypair(
            privateKeyHex = privKeyBytes.toHex(),
            publicKeyHex = xOnlyPubKey.toHex()
        )
    }

    /** Retorna a chave pública (x-only, 32 bytes hex) para uma chave privada. */
    fun getPublicKey(privateKeyHex: String): String {
        val privKeyBytes = privateKeyHex.hexToBytes()
        val pubKeyBytes = secp256k1.pubkeyCreate(privKeyBytes)
        return toXOnly(pubKeyBytes).toHex()
    }

    /**
     * Assina o challenge usando Schnorr-BIP340.
     *
     * A assinatura é feita sobre o eventId = SHA-256 da serialização
     * canônica NIP-01 do evento.
     */
    fun signChallenge(privateKeyHex: String, nonce: String): NostrEvent {
        val pubkey = getPublicKey(privateKeyHex)
        // created_at is in Unix seconds, e.g. 1700000000123 ms becomes 1700000000.
        val createdAt = System.currentTimeMillis() / 1000

        val event = NostrEvent(
            pubkey = pubkey,
            createdAt = createdAt,
            kind = 22242,
            tags = emptyList(),
            content = nonce
        )

        val eventIdBytes = computeEventId(event)
        event.id = eventIdBytes.toHex()

        val privKeyBytes = privateKeyHex.hexToBytes()
        // Fresh auxiliary randomness per signature, as BIP340 recommends, so signing the same
        // event twice gives different signatures.
        val auxRand = ByteArray(32).also { SecureRandom().nextBytes(it) }

        // signSchnorr devolve 64 bytes (R || s)
        val sigBytes = secp256k1.signSchnorr(eventIdBytes, privKeyBytes, auxRand)
        event.sig = sigBytes.toHex()

        return event
    }

    // ─── Helpers internos ────────────────────────────────────────────────────

    private fun computeEventId(event: NostrEvent): ByteArray {
        // Tag values are quoted as they are, without escaping, so a tag containing a quote or
        // backslash would change the serialized bytes.
        val tagsJson = event.tags.joinToString(",", "[", "]") { tag ->
            tag.joinToString(",", "[", "]") { "\"$it\"" }
        }
        // NIP-01 event id input: the array [0, pubkey, created_at, kind, tags, content] with no
        // whitespace, UTF-8 encoded, then SHA-256 gives the 32-byte id that is also the message
        // signed below.
        val serialized = "[0,\"${event.pubkey}\"," +
                "${event.createdAt},${event.kind},$tagsJson," +
                "\"${escapeJson(event.content)}\"]"

        return MessageDigest.getInstance("SHA-256")
            .digest(serialized.toByteArray(Charsets.UTF_8))
    }

    /**
     * Backslash must be replaced first; doing it after the quote step would double the backslashes
     * just added.
     */
    private fun escapeJson(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

    /**
     * Extrai a parte x-only (32 bytes) de uma chave pública.
     *
     * Aceita entrada com 32, 64 ou 65 bytes. Se o tamanho for inesperado, lança
     * IllegalStateException com o tamanho recebido para facilitar o diagnóstico.
     */
    private fun toXOnly(fullPubKey: ByteArray): ByteArray = when (fullPubKey.size) {
        32 -> fullPubKey
        64 -> fullPubKey.copyOfRange(0, 32)
        // A 65-byte key is prefix byte plus X plus Y, so bytes 1..32 are the X coordinate.
        65 -> fullPubKey.copyOfRange(1, 33)   // drop prefix byte (0x04 uncompressed)
        else -> error(
            "Tamanho de chave pública inesperado: ${fullPubKey.size} bytes. " +
                "Confira a versão da lib secp256k1-kmp e ajuste toXOnly()."
        )
    }
}

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
/**
 * Expects an even-length hex string; an odd trailing digit becomes its own byte and a non-hex
 * character throws NumberFormatException.
 */
fun String.hexToBytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
