/*
 * Builds the signed-in screen as four tabs over one set of remembered state: the account reply,
 * the server list, the chosen server, a busy flag and an error message, next to the VPN session
 * collected from the application's VPN object. On first composition it loads the account and then
 * the servers, picks a server and may auto-connect. Connect and disconnect run in the screen's
 * coroutine scope, holding busy during the VPN call and moving failure text into error. Sign-out
 * happens only after the tunnel is down.
 */
package com.obnerel.app.ui.screens

import android.app.Activity
import android.net.VpnService
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnerel.app.DeviceLayoutPreference
import com.obnerel.app.ObneRelApplication
import com.obnerel.app.auth.AuthRepository
import com.obnerel.app.changeDeviceLayout
import com.obnerel.app.deviceLayoutPreference
import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.AccountInfo
import com.obnerel.app.network.dto.MeResponse
import com.obnerel.app.network.dto.SubscriptionInfo
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.app.settings.LocalSettings
import com.obnerel.app.vpn.apiError
import com.obnerel.app.vpn.connectionDuration
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * TabRow selects by ordinal and the tabs are emitted by iterating entries, so reordering these
 * constants reorders the tabs and the selection stays aligned with them.
 */
private enum class HomeTab { HOME, SERVERS, SETTINGS, PLANS }

private val HomeTab.label: String
    get() = when (this) {
        HomeTab.HOME -> "Início"
        HomeTab.SERVERS -> "Servidores"
        HomeTab.SETTINGS -> "Ajustes"
        HomeTab.PLANS -> "Planos"
    }

/** The signed-in screen: the account and the connection, servers, plans and settings. */
@Composable
fun HomeScreen(
    authRepository: AuthRepository,
    keyStorage: SecureKeyStorage,
    app: ObneRelApplication,
    onSignedOut: () -> Unit,
) {
    val vpn = app.vpn
    val settings = vpn.settings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are held only by remember, so they last while HomeScreen stays in composition; if the
    // activity is recreated they reset and the first-load effect runs again.
    var tab by remember { mutableStateOf(HomeTab.HOME) }
    var me by remember { mutableStateOf<MeResponse?>(null) }
    var servers by remember { mutableStateOf<List<ServerRow>>(emptyList()) }
    var chosen by remember { mutableStateOf<ServerRow?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Each new session value recomposes the screen; its connected flag picks the button's action
    // and label and shows the traffic lines.
    val session by vpn.session.collectAsState()
    // Null until loadAccount succeeds, which hides the summary, leaves the plans tab blank and
    // keeps the connect button disabled.
    val account = me?.account

    // Any failure throws. check raises IllegalStateException with the expired-session text when
    // the reply failed, was not logged in or lacked an account, and network errors escape from the
    // service call. On success the whole reply is kept and the VPN object gets the account key,
    // trial usage, trial cap and whether a subscription exists.
    suspend fun loadAccount() {
        val response = ApiClient.service.me()
        val body = response.body()
        val current = body?.account
        check(response.isSuccessful && body?.logged_in == true && current != null) {
            "Sessao expirada. Entre novamente."
        }
        me = body
        vpn.observeAccount(current.pubkey, current.trial_bytes_used, current.trial_bytes_cap, body.subscription != null)
    }

    // Reads me and chosen when called, as auto-connect calls it from the first composition.
    fun connect() {
        // Returns without a message when the account or server is missing, so an auto-connect
        // after a failed load does nothing.
        val pubkey = me?.account?.pubkey ?: return
        val server = chosen ?: return
        busy = true
        error = null
        scope.launch {
            vpn.connect(pubkey, server.id, server.city).onFailure { error = it.message }
            busy = false
        }
    }

    // Registered during composition for the system consent screen; only an approved result goes on
    // to connect, and a refusal changes nothing.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) connect()
    }

    // Android asks the user once for VPN consent; without it the tunnel can't be brought up.
    fun connectWithConsent() {
        // prepare yields an Intent while consent is still missing, and that Intent is launched;
        // null means consent is in place, so connect runs straight away.
        VpnService.prepare(context)?.let { consent.launch(it) } ?: connect()
    }

    // Unlike connect, it needs no loaded account or server, so the tunnel can be brought down even
    // after a failed load.
    fun disconnect() {
        busy = true
        error = null
        scope.launch {
            vpn.disconnect(me?.account?.pubkey).onFailure { error = it.message }
            busy = false
        }
    }

    // Keyed on Unit, so it runs once each time HomeScreen enters composition. Servers load only
    // after the account loads, since the first throw skips the rest; the exception message, or a
    // generic one when it has none, goes into error.
    LaunchedEffect(Unit) {
        try {
            loadAccount()
            servers = loadServers()
            // Keeps an existing choice and otherwise takes the first server; an empty list leaves
            // it null and the connect button disabled.
            chosen = chosen ?: servers.firstOrNull()
        } catch (e: Exception) {
            error = e.message ?: "Verifique sua conexao."
        }
        // Only the first sign-in of the process connects by itself.
        if (settings.autoConnect && !app.autoConnectAttempted && !session.connected) {
            // Set before the attempt, so a consent screen or a connect that returns early for lack
            // of an account still uses up this process's one try.
            app.autoConnectAttempted = true
            connectWithConsent()
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TabRow(selectedTabIndex = tab.ordinal) {
                HomeTab.entries.forEach {
                    Tab(selected = tab == it, onClick = { tab = it }, text = { Text(it.label) })
                }
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                when (tab) {
                    HomeTab.HOME -> {
                        // The used byte count comes from the VPN object, which receives the
                        // server-reported trial usage as its input.
                        account?.let { AccountSummary(it, me?.subscription, vpn.usedBytes(it.pubkey, it.trial_bytes_used)) }
                        Spacer(Modifier.height(20.dp))
                        Text(chosen?.let { "Servidor: ${it.flag} ${it.country} - ${it.city}" } ?: "Nenhum servidor escolhido")
                        chosen?.let { server ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Favorito", Modifier.padding(end = 12.dp))
                                // Favourites are held as id strings, so the Int id is converted
                                // before each membership test.
                                Switch(
                                    checked = server.id.toString() in settings.favorites,
                                    onCheckedChange = ToggleFavoriteSwitchAction(settings, server),
                                )
                            }
                        }
                        // Box draws its children in order, so the rings sit behind the centred
                        // button.
                        Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                            Canvas(Modifier.size(220.dp)) { drawBrandHeroRings() }
                            // Disconnecting stays possible without an account or server,
                            // connecting needs both, and nothing can be pressed while busy.
                            Button(
                                onClick = { if (session.connected) disconnect() else connectWithConsent() },
                                enabled = !busy && (session.connected || (account != null && chosen != null)),
                            ) {
                                Text(
                                    when {
                                        busy -> "Aguarde..."
                                        session.connected -> "Desconectar"
                                        else -> "Conectar"
                                    },
                                )
                            }
                        }
                        if (session.connected) {
                            Text("Conectado a ${session.serverName}: ${connectionDuration(session.durationSeconds)}")
                            // formatShortFileSize scales bytes to locale units; for example,
                            // 1536000 received bytes appear as about 1.5 MB.
                            Text(
                                "Recebidos ${Formatter.formatShortFileSize(context, session.receivedBytes)} - " +
                                    "Enviados ${Formatter.formatShortFileSize(context, session.sentBytes)}",
                            )
                        }
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                    HomeTab.SERVERS -> {
                        Text("Servidores", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        // Favourites first; sortedBy keeps the server order within each group.
                        servers.sortedBy { it.id.toString() !in settings.favorites }.forEach { server ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { chosen = server; tab = HomeTab.HOME }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(server.flag, fontSize = 24.sp)
                                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                    Text(server.country, fontWeight = FontWeight.Bold)
                                    Text(server.city)
                                }
                                // Only flips favourite membership. Choosing the server is the
                                // row's click, which also returns to the home tab.
                                TextButton(onClick = ToggleFavoriteAction(settings, server)) {
                                    Text(if (server.id.toString() in settings.favorites) "★" else "☆", fontSize = 22.sp)
                                }
                            }
                        }
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                    // Shows nothing until the account is loaded. After a confirmed payment the
                    // account is reloaded inside runCatching, so a failed reload is dropped
                    // instead of reaching the caller.
                    HomeTab.PLANS -> account?.let {
                        PlansView(it.pubkey, onBack = { tab = HomeTab.HOME }, onPaymentConfirmed = { runCatching { loadAccount() } })
                    }
                    HomeTab.SETTINGS -> SettingsView(account, settings, keyStorage) {
                        scope.launch {
                            // The tunnel and its peer go first; a failure keeps the session signed in.
                            vpn.disconnect(account?.pubkey).onFailure { error = it.message; return@launch }
                            // Logout errors are ignored, and the auto-connect flag is cleared so
                            // the next sign-in in this process may auto-connect again.
                            runCatching { authRepository.logout() }
                            app.autoConnectAttempted = false
                            onSignedOut()
                        }
                    }
                }
            }
        }
    }
}

/**
 * With a subscription, only the plan and its end are shown; otherwise the trial usage appears as
 * text and as a bar.
 */
@Composable
private fun AccountSummary(account: AccountInfo, subscription: SubscriptionInfo?, usedBytes: Long) {
    val context = LocalContext.current
    Text("Conta ${account.pubkey_short}", fontWeight = FontWeight.Bold)
    if (subscription != null) {
        Text("Plano ${subscription.plan_name} até ${subscription.ends_at}")
    } else {
        // A floor of 1 keeps a zero cap from giving an infinite or NaN ratio, while the text still
        // shows the real cap. For example, 300 MB used of 1 GB gives 0.3, and usage beyond the cap
        // pins the bar at 1.
        val cap = account.trial_bytes_cap.coerceAtLeast(1)
        Text(
            "Teste gratuito: ${Formatter.formatShortFileSize(context, usedBytes)} de " +
                Formatter.formatShortFileSize(context, account.trial_bytes_cap),
        )
        LinearProgressIndicator(
            progress = UsageProgressAction((usedBytes.toFloat() / cap).coerceIn(0f, 1f)),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A single nullable string names the open dialog, and null shows none; the dialog action objects
 * get the shared state so they can change it.
 */
@Composable
private fun SettingsView(account: AccountInfo?, settings: LocalSettings, keyStorage: SecureKeyStorage, onSignOut: () -> Unit) {
    val context = LocalContext.current
    // The MutableState object is kept for passing to those actions, while the delegated var serves
    // reads and writes in this function.
    val dialogState = remember { mutableStateOf<String?>(null) }
    var dialog by dialogState
    // With no account loaded the history is empty, which also disables the clear button.
    val history = account?.let { settings.history(it.pubkey) }.orEmpty()
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale("pt", "BR"))

    Text("Ajustes", fontSize = 26.sp, fontWeight = FontWeight.Bold)
    TextButton(onClick = { dialog = "theme" }) {
        Text("Tema: ${if (settings.lightTheme) "claro" else "escuro"}")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Conectar ao entrar", Modifier.weight(1f))
        // HomeScreen reads this only when its first-load effect runs, so a change applies from a
        // later sign-in or screen entry.
        Switch(checked = settings.autoConnect, onCheckedChange = settings::updateAutoConnect)
    }
    TextButton(onClick = { dialog = "layout" }) {
        Text("Layout: ${context.deviceLayoutPreference().label}")
    }
    TextButton(onClick = { dialog = "key" }) { Text("Chave da conta") }
    Spacer(Modifier.height(12.dp))
    Text("Histórico de conexões", fontWeight = FontWeight.Bold)
    if (history.isEmpty()) Text("Nenhuma conexão registrada.")
    history.forEach {
        // Date reads startedAt as epoch milliseconds; a null duration marks a session with no
        // recorded end.
        Text("${it.server} - ${dateFormat.format(Date(it.startedAt))} - ${it.durationSeconds?.let(::connectionDuration) ?: "em andamento"}")
    }
    TextButton(onClick = { dialog = "clear" }, enabled = history.isNotEmpty()) {
        Text("Limpar histórico")
    }
    Spacer(Modifier.height(12.dp))
    TextButton(onClick = onSignOut) { Text("Sair") }

    when (dialog) {
        "theme" -> AlertDialog(
            onDismissRequest = DismissDialogAction(dialogState),
            title = { Text("Tema") },
            confirmButton = { TextButton(onClick = SetLightThemeAndDismissAction(settings, true, dialogState)) { Text("Claro") } },
            dismissButton = { TextButton(onClick = SetLightThemeAndDismissAction(settings, false, dialogState)) { Text("Escuro") } },
        )
        "layout" -> AlertDialog(
            onDismissRequest = DismissDialogAction(dialogState),
            title = { Text("Layout do aparelho") },
            text = {
                Column {
                    DeviceLayoutPreference.entries.forEach { preference ->
                        TextButton(onClick = { DismissDialogOnPickAction(dialogState)(); context.changeDeviceLayout(preference) }) {
                            Text(preference.label)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = DismissDialogOnOtherAction(dialogState)) { Text("Cancelar") } },
        )
        "clear" -> AlertDialog(
            onDismissRequest = DismissDialogAction(dialogState),
            title = { Text("Limpar o histórico de conexões?") },
            confirmButton = { TextButton(onClick = ClearHistoryAction(account, settings, dialogState)) { Text("Limpar") } },
            dismissButton = { TextButton(onClick = DismissDialogAction(dialogState)) { Text("Cancelar") } },
        )
        "key" -> AlertDialog(
            onDismissRequest = DismissDialogAction(dialogState),
            title = { Text("Chave da conta") },
            text = {
                // The key is drawn in white, so it sits on the dark card used for it at sign-up.
                Surface(color = Color(0xFF0D0D0E), shape = RoundedCornerShape(16.dp)) {
                    BackupIdentityKey(keyStorage.getPrivateKey() ?: "Nenhuma chave neste aparelho.")
                }
            },
            confirmButton = { TextButton(onClick = DismissDialogAction(dialogState)) { Text("Fechar") } },
        )
    }
}

/**
 * Throws IllegalStateException with the server's error text, or a message built from the response,
 * when the request fails or reports no success. A missing list yields no rows.
 */
private suspend fun loadServers(): List<ServerRow> {
    val response = ApiClient.service.getServers()
    val body = response.body()
    check(response.isSuccessful && body?.success == true) {
        body?.error ?: response.apiError("Nao foi possivel carregar os servidores.")
    }
    val names = Locale("pt", "BR")
    return body.servers.orEmpty().map {
        // Uppercased with the root locale so that a device locale such as Turkish cannot turn 'i'
        // into a dotted capital I.
        val code = it.country_code.uppercase(Locale.ROOT)
        // Two regional indicator symbols, one per letter of the country code, draw its flag.
        val flag = code.filter { c -> c in 'A'..'Z' }.map { c -> String(Character.toChars(0x1F1E6 + (c - 'A'))) }.joinToString("")
        // For example, 'br' becomes 'BR', B and R map to U+1F1E7 and U+1F1F7, and the pt-BR locale
        // names the country Brasil; characters outside A to Z are dropped from the flag.
        ServerRow(it.id, flag, Locale("", code).getDisplayCountry(names), it.name)
    }
}
