/*
 * Tests the app's pure rules with fixed inputs and expected outputs: checkout order checks and
 * display, when the TV checkout may be cleared and what its QR shows, traffic counters, duration
 * text, trial device hashing, the choice of TV layout, Nostr challenge signing, key restore and
 * the local connection history. Most inputs come from the order helper, which varies one field of
 * a single template order at a time. The signing test recomputes the event id and checks the
 * Schnorr signature with MessageDigest and secp256k1 directly, so it does not rely on
 * NostrCrypto's own serialization.
 */
package com.obnerel.app

import android.content.Context
import android.content.res.Configuration
import com.obnerel.app.network.dto.CheckoutOrder
import com.obnerel.app.nostr.NostrCrypto
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.app.payment.CryptoCheckoutRules
import com.obnerel.app.payment.TvCheckoutSession
import com.obnerel.app.settings.LocalSettings
import com.obnerel.app.trial.trialDeviceHash
import com.obnerel.app.vpn.SessionMetrics
import com.obnerel.app.vpn.connectionDuration
import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    /**
     * Exactly 32 lowercase hex characters, the only form isOrderId is expected to accept.
     */
    private val id = "0123456789abcdef0123456789abcdef"
    /**
     * Serves as the order's pix field and as the expected output of pixCode and qrUrl, so those
     * checks compare it unchanged.
     */
    private val pix = "00020126360014br.gov.bcb.pix5406" + "19.905802BR6304ABCD"

    /**
     * The defaults give a waiting, unpaid fastdepix order for plan 1 with a nowpayments checkout
     * URL, amount "19.90" and currency "brl". Each test changes only the argument under test, or
     * uses copy for the other fields.
     */
    private fun order(status: String = "waiting", paid: Boolean = false, provider: String? = "fastdepix", planId: Int = 1) =
        CheckoutOrder(id, planId, status, "https://nowpayments.io/payment/?iid=1", "19.90", "brl", paid, provider, pix)

    @Test
    fun checkoutRules() {
        assertTrue(CryptoCheckoutRules.isOrderId(id))
        // The check is case-sensitive and length-exact: upper case fails, and so does one
        // character less (31).
        assertFalse(CryptoCheckoutRules.isOrderId(id.uppercase()))
        assertFalse(CryptoCheckoutRules.isOrderId(id.drop(1)))
        assertTrue(CryptoCheckoutRules.isPixCode(pix))
        assertFalse(CryptoCheckoutRules.isPixCode("000201"))
        // A prefix or a trailing newline makes the code fail, so the whole string must match, not
        // just a part of it.
        assertFalse(CryptoCheckoutRules.isPixCode("1$pix"))
        assertFalse(CryptoCheckoutRules.isPixCode(pix + "\n"))
        assertTrue(CryptoCheckoutRules.isCheckoutUrl("https://nowpayments.io/payment/?iid=1"))
        // An explicit :443 counts as the default HTTPS port, while :8443 below is refused.
        assertTrue(CryptoCheckoutRules.isCheckoutUrl("https://nowpayments.io:443/x"))
        // Refused in turn: plain http, another host, user info before the host, another port, and
        // a space in the host. Each URL is also the assertion message, so a failure names it.
        listOf("http://nowpayments.io/x", "https://evil.example/x", "https://a@nowpayments.io/x", "https://nowpayments.io:8443/x", "https://now payments")
            .forEach { assertFalse(it, CryptoCheckoutRules.isCheckoutUrl(it)) }
        assertTrue(CryptoCheckoutRules.matches(order(), id, 1))
        assertFalse(CryptoCheckoutRules.matches(order(), expectedId = id.reversed()))
        assertFalse(CryptoCheckoutRules.matches(order(), expectedPlan = 2))
        // Plan id 0 fails even when no expected plan is given.
        assertFalse(CryptoCheckoutRules.matches(order(planId = 0)))
        // Confirmation needs both status "finished" and paid: each of the two without the other is
        // refused.
        assertTrue(CryptoCheckoutRules.isConfirmed(order("finished", paid = true)))
        assertFalse(CryptoCheckoutRules.isConfirmed(order("finished")))
        assertFalse(CryptoCheckoutRules.isConfirmed(order("waiting", paid = true)))
        // "19.90" is shown with a comma, "19,90". An amount that is not numeric or an unknown
        // currency both give the fixed fallback text.
        assertTrue(CryptoCheckoutRules.formatAmount(order()).contains("19,90"))
        assertEquals("Valor indisponivel", CryptoCheckoutRules.formatAmount(order().copy(amount = "dez")))
        assertEquals("Valor indisponivel", CryptoCheckoutRules.formatAmount(order().copy(currency = "xx")))
        assertEquals(pix, CryptoCheckoutRules.pixCode(order()))
        // A Pix code is only returned for an order that is still open and comes from fastdepix. An
        // expired order or a nowpayments order gives null.
        assertNull(CryptoCheckoutRules.pixCode(order("expired")))
        assertNull(CryptoCheckoutRules.pixCode(order(provider = "nowpayments")))
        // With 0 as the current plan, the plan is read from keys of the form request_pk_<n> for
        // this pubkey. request_other_1 belongs to another key and request_pk_x has no number, so
        // from 3 and 2 the result is 2.
        assertEquals(2, CryptoCheckoutRules.pendingPlan(0, setOf("request_pk_3", "request_pk_2", "request_other_1", "request_pk_x"), "pk"))
        // A nonzero current plan (5) wins over any stored request.
        assertEquals(5, CryptoCheckoutRules.pendingPlan(5, setOf("request_pk_2"), "pk"))
    }

    @Test
    fun tvCheckoutCanClearAndQrUrl() {
        // Waiting and creation_unknown orders are kept. An expired order can be cleared, and a
        // finished one only once it is also paid.
        assertFalse(TvCheckoutSession.canClear(order("waiting")))
        assertTrue(TvCheckoutSession.canClear(order("expired")))
        assertFalse(TvCheckoutSession.canClear(order("creation_unknown")))
        assertFalse(TvCheckoutSession.canClear(order("finished")))
        assertTrue(TvCheckoutSession.canClear(order("finished", paid = true)))
        // The QR shows the Pix code for fastdepix and the checkout URL for nowpayments. It is null
        // for a failed order or for a URL that isCheckoutUrl refuses.
        assertEquals(pix, TvCheckoutSession.qrUrl(order()))
        assertEquals("https://nowpayments.io/payment/?iid=1", TvCheckoutSession.qrUrl(order(provider = "nowpayments")))
        assertNull(TvCheckoutSession.qrUrl(order("failed", provider = "nowpayments")))
        assertNull(TvCheckoutSession.qrUrl(order().copy(provider = "nowpayments", checkout_url = "https://evil.example/")))
    }

    @Test
    fun sessionMetricsCountsResetsNeverGoesBackAndSaturates() {
        val metrics = SessionMetrics(100)
        // 600 is the start value 100 plus 400 and 100. 900 follows when rx falling from 400 to 200
        // is counted as a reset (all 200 added) and tx adds 100. A negative counter adds nothing.
        assertEquals(600, metrics.sample(400, 100))
        assertEquals(900, metrics.sample(200, 200))
        assertEquals(900, metrics.sample(-1, 5))
        metrics.reconcile(5_000)
        assertEquals(5_000, metrics.total)
        // Reconcile raises the total to 5000, but a lower value (10) never lowers it.
        metrics.reconcile(10)
        assertEquals(5_000, metrics.total)
        // (MAX - 1) + 20 stops at Long.MAX_VALUE instead of wrapping to a negative number.
        assertEquals(Long.MAX_VALUE, SessionMetrics(Long.MAX_VALUE - 1).sample(10, 10))
        assertEquals(0, SessionMetrics(-5).total)
    }

    @Test
    fun connectionDurationFormat() {
        // 90061 s = 25·3600 + 61, so the hours go past 24 without wrapping. A negative value shows
        // as zero.
        assertEquals("25:01:01", connectionDuration(90_061))
        assertEquals("00:00:00", connectionDuration(-3))
    }

    @Test
    fun trialDeviceHashRules() {
        // Input is trimmed, lowercased and left-padded to 16 hex digits before hashing, so " ABC "
        // and "0000000000000abc" match.
        assertEquals(trialDeviceHash("0000000000000abc"), trialDeviceHash(" ABC "))
        assertEquals(64, trialDeviceHash("abc")!!.length)
        // Null, non-hex text and 17 digits are refused, and so are each of the last three fixed
        // values. Each input is the assertion message.
        listOf(null, "xyz", "12345678901234567", "0", "FFFFFFFFFFFFFFFF", "9774d56d682e549c")
            .forEach { assertNull(it, trialDeviceHash(it)) }
        // The app's own hash must equal the hash of this fixed id, so the test setup has to report
        // it as the device id.
        assertEquals(trialDeviceHash("5eed0a1b2c3d4e5f"), app.trialDeviceHash())
    }

    @Test
    fun tvLayoutRules() {
        val normal = Configuration.UI_MODE_TYPE_NORMAL
        // An explicit TV preference forces TV with no other sign. MOBILE wins over every TV sign
        // together.
        assertTrue(shouldUseTvLayout(normal, normal, preference = DeviceLayoutPreference.TV))
        assertFalse(shouldUseTvLayout(Configuration.UI_MODE_TYPE_TELEVISION, normal, leanback = true, fromTvLauncher = true, preference = DeviceLayoutPreference.MOBILE))
        // With no sign the phone layout is used, while each sign alone below is enough for TV.
        assertFalse(shouldUseTvLayout(normal, normal))
        assertTrue(shouldUseTvLayout(normal, normal, fromTvLauncher = true))
        assertTrue(shouldUseTvLayout(normal, normal, remoteWithoutTouchscreen = true))
        assertTrue(shouldUseTvLayout(normal, normal, leanback = true))
        assertTrue(shouldUseTvLayout(Configuration.UI_MODE_TYPE_TELEVISION, normal))
        // With a null first mode the second one decides, and the night bits ORed in don't stop it
        // counting as television.
        assertTrue(shouldUseTvLayout(null, Configuration.UI_MODE_TYPE_TELEVISION or Configuration.UI_MODE_NIGHT_YES))
        // commit() writes synchronously, so the next read already sees the unknown value "GONE",
        // which falls back to AUTOMATIC.
        app.getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE).edit().putString("device_layout", "GONE").commit()
        assertEquals(DeviceLayoutPreference.AUTOMATIC, app.deviceLayoutPreference())
    }

    @Test
    fun signedChallengeVerifiesWithSecp256k1() {
        val keypair = NostrCrypto.generateKeypair()
        assertEquals(keypair.publicKeyHex, NostrCrypto.getPublicKey(keypair.privateKeyHex))
        // The quote in the content tests that the event is escaped as JSON when it is serialized.
        val event = NostrCrypto.signChallenge(keypair.privateKeyHex, "nonce\"1")
        assertEquals(22242, event.kind)
        // The NIP-01 form [0,pubkey,created_at,kind,tags,content] with empty tags and the quote
        // escaped. Its SHA-256 must be the event id.
        val serialized = "[0,\"${event.pubkey}\",${event.createdAt},22242,[],\"nonce\\\"1\"]"
        val id = MessageDigest.getInstance("SHA-256").digest(serialized.toByteArray())
        assertEquals(id.joinToString("") { "%02x".format(it) }, event.id)
        // BIP-340 verification over the id bytes with the x-only public key.
        assertTrue(Secp256k1.get().verifySchnorr(event.sig.hexToBytes(), id, event.pubkey.hexToBytes()))
    }

    private fun String.hexToBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun restoreIdentityKeyRule() {
        val auth = auth()
        val key = "ab".repeat(32)
        // Surrounding whitespace and upper case are accepted, and the key is stored in lowercase.
        assertTrue(auth.restoreIdentity("  ${key.uppercase()}\n"))
        assertEquals(key, SecureKeyStorage(app).getPrivateKey())
        // 63 characters, 65 characters, a non-hex "g" and empty text are each refused, and the
        // stored key is left as it was.
        listOf(key.drop(1), key + "a", "g" + key.drop(1), "").forEach { assertFalse(it, auth.restoreIdentity(it)) }
        assertEquals(key, SecureKeyStorage(app).getPrivateKey())
    }

    @Test
    fun localSettingsHistoryRules() {
        val settings = LocalSettings(app)
        val first = settings.recordConnected("pk", "Sao Paulo")
        // After 21 records the history keeps 20, newest first, so the first record is gone.
        repeat(20) { settings.recordConnected("pk", "Miami $it") }
        val history = settings.history("pk")
        assertEquals(20, history.size)
        assertEquals("Miami 19", history.first().server)
        assertTrue(history.none { it.id == first })
        // A negative duration (-4) is stored as 0, and an unknown id is ignored, so just one entry
        // has a duration.
        settings.recordDisconnected("pk", history[1].id, -4)
        settings.recordDisconnected("pk", "unknown", 9)
        assertEquals(listOf(0L), settings.history("pk").mapNotNull { it.durationSeconds })
        assertTrue(settings.history("other").isEmpty())
        settings.clearHistory("pk")
        assertTrue(settings.history("pk").isEmpty())
        val prefs = app.getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE)
        // Entries with an empty id and null elements are dropped while reading, and unreadable
        // JSON gives an empty list.
        prefs.edit().putString("history_pk", "[{\"id\":\"\",\"server\":\"x\",\"startedAt\":1},null,{\"id\":\"a\",\"server\":\"y\",\"startedAt\":2}]").commit()
        assertEquals(listOf("a"), settings.history("pk").map { it.id })
        prefs.edit().putString("history_pk", "{not json").commit()
        assertTrue(settings.history("pk").isEmpty())
    }
}
