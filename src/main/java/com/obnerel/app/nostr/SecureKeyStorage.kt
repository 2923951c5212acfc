/*
 * Persists one hex private key under a single fixed entry in encrypted preferences, so saving
 * again overwrites it and clear removes it; hasIdentity only checks whether that entry reads back
 * non-null.
 */
package com.obnerel.app.nostr

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Armazena a chave privada Nostr em EncryptedSharedPreferences,
 * protegida por uma MasterKey do Android Keystore.
 */
class SecureKeyStorage(context: Context) {

    /**
     * Declared before prefs because property initializers run in order and create needs this key.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "teixugo_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun savePrivateKey(privateKeyHex: String) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getPrivateKey already returns the new key.
        prefs.edit().putString(KEY_PRIVATE, privateKeyHex).apply()
    }

    fun getPrivateKey(): String? = prefs.getString(KEY_PRIVATE, null)

    fun hasIdentity(): Boolean = getPrivateKey() != null

    fun clear() {
        prefs.edit().remove(KEY_PRIVATE).apply()
    }

    companion object {
        private const val KEY_PRIVATE = "nostr_private_key"
    }
}
