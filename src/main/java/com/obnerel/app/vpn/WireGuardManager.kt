package com.obnerel.app.vpn

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WireGuardManager(context: Context) {
    private val backend: Backend = GoBackend(context.applicationContext)
    private var currentTunnel: TeixugoTunnel? = null

    /**
     * Conecta ao túnel WireGuard com a configuração fornecida.
     *
     * @param deviceLabel  Nome do túnel.
     * @param confText     Conteúdo bruto do arquivo .conf (formato wg-quick).
     * @param onStateChanged Callback de mudança de estado (UP/DOWN).
     * @return Result de sucesso ou falha.
     */
    suspend fun connect(
        deviceLabel: String,
        confText: String,
        onStateChanged: (Tunnel.State) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val config = Config.parse(ByteArrayInputStream(confText.toByteArray(Charsets.UTF_8)))
            val tunnel = TeixugoTunnel(deviceLabel, onStateChanged)

            // If bringing the tunnel up throws, currentTunnel keeps its previous value and the
            // failure is returned.
            backend.setState(tunnel, Tunnel.State.UP, config)
            // Set only after the backend accepted UP, so disconnect and statistics never target a
            // tunnel that failed to start.
            currentTunnel = tunnel

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Desconecta o túnel ativo. */
    suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // With no active tunnel, disconnecting is a successful no-op.
            val tunnel = currentTunnel ?: return@withContext Result.success(Unit)
            backend.setState(tunnel, Tunnel.State.DOWN, null)
            // Cleared only after DOWN succeeds, so a failed disconnect can be retried.
            currentTunnel = null
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Retorna true quando o túnel atual está no estado UP. */
    fun isConnected(): Boolean {
        val tunnel = currentTunnel ?: return false
        // Asks the backend each time rather than caching, so it reflects the live state.
        return backend.getState(tunnel) == Tunnel.State.UP
    }

    /** Estatísticas de tráfego do túnel atual, ou null. */
    fun getStatistics(): Statistics? {
        val tunnel = currentTunnel ?: return null
        // Null means no tunnel was connected through this manager.
        return backend.getStatistics(tunnel)
    }
}
