/*
 * Runs one VPN session at a time. Connect creates a server peer, brings up a WireGuard tunnel,
 * records the connection and starts a one-second sampler that publishes traffic through the
 * session StateFlow. Connect and disconnect are serialized by one mutex. Sampling has its own
 * lock, because disconnect samples while it holds the first. When trial traffic reaches the cap, a
 * disconnect is launched. finishLocalSession is the shared teardown, reached from disconnect, from
 * failures and from the tunnel's DOWN callback.
 */
package com.obnerel.app.vpn

import android.app.Application
import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import com.google.gson.Gson
import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.CreatePeerRequest
import com.obnerel.app.network.dto.SimpleResponse
import com.obnerel.app.settings.LocalSettings
import com.obnerel.app.trial.trialDeviceHash
import com.wireguard.android.backend.Tunnel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response

class VpnController(private val application: Application) {
    /**
     * SupervisorJob keeps one failing launched child from cancelling the sampler or other
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val manager = WireGuardManager(application)
    private val prefs = application.getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE)

    // Pending peers are kept in prefs as "pending_peer_<pubkey>_<serverId>" -> peerId.
    private val peers = PeerLifecycle(ApiClient.service, object : PendingPeerStore {
        // Returns the full pref key mapped to its peerId, so callers can pass that key to remove;
        // values that are not Int are dropped.
        override fun peers(pubkey: String): Map<String, Int> =
            prefs.all.filterKeys { it.startsWith("pending_peer_${pubkey}_") }
                .mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }
                .toMap()

        // commit writes synchronously and reports whether the write succeeded.
        override fun save(pubkey: String, serverId: Int, peerId: Int): Boolean =
            prefs.edit().putInt("pending_peer_${pubkey}_$serverId", peerId).commit()

        override fun remove(key: String) {
            prefs.edit().remove(key).commit()
        }
    })
    private val mutex = Mutex()
    /**
     * This is separate from mutex because disconnect calls sample while holding mutex, and Mutex
     * is not reentrant.
     */
    private val samplingMutex = Mutex()
    private val state = MutableStateFlow(VpnSession())
    private var sampler: Job? = null
    private var startedAt = 0L
    private var recordId: String? = null
    val settings = LocalSettings(application)
    private var metrics = SessionMetrics()
    /**
     * Long.MAX_VALUE means no cap until connect or observeAccount sets one.
     */
    private var trialCap = Long.MAX_VALUE
    private var countTrial = false
    private var quotaStopping = false

    val session: StateFlow<VpnSession> = state.asStateFlow()

    /**
     * Ignored unless pubkey matches the session's pubkey, which stays in state after disconnect. A
     * negative cap becomes 0, so the next trial sample stops the session.
     */
    fun observeAccount(pubkey: String, reported: Long, cap: Long, hasSubscription: Boolean) {
        if (state.value.pubkey != pubkey) return
        metrics.reconcile(reported)
        trialCap = cap.coerceAtLeast(0)
        countTrial = !hasSubscription
    }

    fun usedBytes(pubkey: String, reported: Long): Long {
        if (state.value.pubkey == pubkey) {
            metrics.reconcile(reported)
            return metrics.total
        }
        // For other accounts, takes the larger of the server figure and the locally persisted one;
        // for example, reported 10 and stored 25 gives 25.
        return maxOf(reported, prefs.getLong("vpn_bytes_$pubkey", 0)).coerceAtLeast(0)
    }

    suspend fun connect(pubkey: String, serverId: Int, serverName: String): Result<Unit> = mutex.withLock {
        if (state.value.connected) return Result.failure(IllegalStateException("Desconecte antes de iniciar outra conexao."))
        try {
            if (VpnService.prepare(application) != null) error("Autorize a conexao VPN no Android e tente novamente.")
            val request = CreatePeerRequest(
                "${Build.MANUFACTURER} ${Build.MODEL}",
                serverId,
                application.trialDeviceHash(),
            )
            val (account, response) = peers.create(pubkey, request)
            // The count continues from usedBytes rather than zero, so the trial total carries
            // across sessions.
            metrics = SessionMetrics(usedBytes(pubkey, account.trial_bytes_used))
            countTrial = response.is_trial == true
            trialCap = account.trial_bytes_cap.coerceAtLeast(0)
            quotaStopping = false
            // response.config!! throws when the server sent no config, which the Exception branch
            // handles. A DOWN state from the backend ends the local session on the main scope.
            manager.connect("teixugo", response.config!!) { status ->
                if (status == Tunnel.State.DOWN) scope.launch { finishLocalSession() }
            }.getOrThrow()
            startedAt = SystemClock.elapsedRealtime()
            recordId = settings.recordConnected(pubkey, serverName)
            state.value = VpnSession(true, pubkey, serverId, serverName, recordId = recordId, totalBytes = metrics.total)
            // Any earlier sampler is cancelled first, so only one loop updates state.
            sampler?.cancel()
            sampler = scope.launch {
                while (state.value.connected) {
                    sample()
                    delay(1_000)
                }
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            withContext(NonCancellable) {
                manager.disconnect()
                finishLocalSession()
            }
            throw error
        } catch (error: Exception) {
            // The tunnel and local session are torn down on every failure; the result of
            // manager.disconnect is ignored here.
            manager.disconnect(); finishLocalSession(); Result.failure(error)
        }
    }

    suspend fun disconnect(pubkey: String?): Result<Unit> = mutex.withLock {
        try {
            // Read before finishLocalSession clears connected. Falls back to the caller's pubkey
            // when no session is active.
            val owner = if (state.value.connected) state.value.pubkey else pubkey
            // Captures the final traffic before the tunnel stops reporting statistics.
            sample()
            manager.disconnect().getOrThrow()
            finishLocalSession()
            // Runs only after the tunnel is down. If manager.disconnect throws, this step and the
            // local teardown are both skipped.
            owner?.let { peers.disconnect(it) }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    private suspend fun sample(): Unit = samplingMutex.withLock {
        val current = state.value
        if (!current.connected) return
        // A failed or null statistics read falls back to the previous counters.
        val native = withContext(Dispatchers.IO) {
            runCatching { manager.getStatistics() }.getOrNull()
        }
        // Rechecked because the session may have ended or changed while statistics were read.
        if (!state.value.connected || state.value.pubkey != current.pubkey) return
        val received = native?.totalRx()?.takeIf { it >= 0 } ?: current.receivedBytes
        val sent = native?.totalTx()?.takeIf { it >= 0 } ?: current.sentBytes
        // Only trial sessions feed metrics; subscribers still see rx and tx, but totalBytes does
        // not grow.
        if (countTrial) metrics.sample(received, sent)
        // Persisting this lets usedBytes answer for this pubkey after another account connects.
        current.pubkey?.let { prefs.edit().putLong("vpn_bytes_$it", metrics.total).apply() }
        state.value = current.copy(
            durationSeconds = ((SystemClock.elapsedRealtime() - startedAt) / 1000).coerceAtLeast(0),
            receivedBytes = received,
            sentBytes = sent,
            totalBytes = metrics.total,
        )
        // quotaStopping stops every later tick from launching another disconnect. The disconnect
        // is launched rather than awaited, because it needs mutex and it cancels this sampler.
        if (countTrial && metrics.total >= trialCap && !quotaStopping) {
            quotaStopping = true
            scope.launch { disconnect(current.pubkey) }
        }
    }

    /**
     * Returns early when not connected, so repeated calls from the callback, disconnect and
     * failure paths are harmless.
     */
    private fun finishLocalSession() {
        val current = state.value
        if (!current.connected) return
        // Whole seconds, truncated; for example, 65,400 ms elapsed gives 65.
        val duration = ((SystemClock.elapsedRealtime() - startedAt) / 1000).coerceAtLeast(0)
        recordId?.let { record -> current.pubkey?.let { pubkey -> settings.recordDisconnected(pubkey, record, duration) } }
        recordId = null
        sampler?.cancel()
        sampler = null
        // pubkey and server stay set, so usedBytes and observeAccount still match the last
        // account.
        state.value = current.copy(connected = false, durationSeconds = 0, recordId = null)
    }
}

/**
 * Uses the error field of the JSON body. A parse failure, a missing body or blank text falls back.
 * Tabs and newlines become spaces and the text is cut to 240 chars; for example, "bad\nkey" with
 * status 400 gives "bad key (HTTP 400)".
 */
fun Response<*>.apiError(fallback: String): String {
    val message = try {
        Gson().fromJson(errorBody()?.string(), SimpleResponse::class.java)?.error
    } catch (e: Exception) {
        null
    }
        ?.replace("[\\r\\n\\t]".toRegex(), " ")
        ?.take(240)
        ?.takeIf { it.isNotBlank() }
        ?: fallback

    return "$message (HTTP ${code()})"
}
