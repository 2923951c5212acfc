/*
 * Runs the whole TV interface inside one vertical LinearLayout held in a ScrollView. Each screen
 * (welcome, key backup, home, server list, plans) comes from page, which clears that layout and
 * adds a title, the given views and the shared message line. Server work goes through action,
 * which sets busy, redraws and launches on lifecycleScope. The account, subscription and chosen
 * server sit in fields that refresh fills and that connect and updateConnection read. The home
 * view's button and text references exist only while home is shown, since every page call drops
 * them.
 */
package com.obnerel.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.net.VpnService
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.obnerel.app.auth.AuthRepository
import com.obnerel.app.auth.AuthResult
import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.AccountInfo
import com.obnerel.app.network.dto.CheckoutOrder
import com.obnerel.app.network.dto.SubscriptionInfo
import com.obnerel.app.network.dto.VpnServer
import com.obnerel.app.nostr.SecureKeyStorage
import com.obnerel.app.payment.AccountCheckoutStore
import com.obnerel.app.payment.CheckoutQr
import com.obnerel.app.payment.CryptoCheckoutRules
import com.obnerel.app.payment.TvCheckoutSession
import com.obnerel.app.vpn.VpnController
import com.obnerel.app.vpn.connectionDuration
import kotlinx.coroutines.launch

/** The TV screen, built from Views in code for D-pad use. */
class TvActivity : ComponentActivity() {
    internal lateinit var auth: AuthRepository
    internal lateinit var vpn: VpnController
    internal var account: AccountInfo? = null
    internal var signedIn = false
    /**
     * Set by action before an operation starts; toggleConnection ignores clicks while it is true,
     * and the connect button is drawn with it.
     */
    internal var busy = false
    /**
     * Belongs to this activity instance and guards the auto-connect in refresh so it is tried only
     * once here.
     */
    internal var autoConnectAttempted = false
    /** The new key, kept until the user confirms its backup. */
    internal var pendingBackup: String? = null
    private var subscription: SubscriptionInfo? = null
    /**
     * Chosen server; refresh fills it with the first listed server only while it is still null, so
     * a pick from the server list is kept.
     */
    private var server: VpnServer? = null
    private lateinit var content: LinearLayout
    private lateinit var message: TextView
    /**
     * These three point at views of the home page and are null on every other page.
     */
    private var connectButton: TvConnectButton? = null
    private var accountText: TextView? = null
    private var sessionText: TextView? = null

    /**
     * Registered as a field so it exists before the activity starts; on consent the same toggle
     * runs again, and a refusal does nothing.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) toggleConnection()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.init(this)
        auth = AuthRepository(SecureKeyStorage(this))
        vpn = (application as ObneRelApplication).vpn
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(64, 48, 64, 48) }
        // Made once and re-added at the bottom of every page, so showMessage always writes into
        // the current page.
        message = text("")
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.rgb(16, 16, 16)); addView(content) })
        startLifecycleJobs(lifecycleScope)
        lifecycleScope.launch {
            // A session kept from an earlier opening goes straight to the home view.
            signedIn = runCatching { ApiClient.service.me().body()?.logged_in == true }.getOrDefault(false)
            if (signedIn) {
                showHome()
                // Home is drawn first so the screen appears at once; refresh then runs through
                // action, which marks the screen busy while it works.
                action { refresh() }
            } else {
                showWelcome()
            }
        }
    }

    internal fun showWelcome() {
        val keyInput = EditText(this).apply {
            hint = "Chave Teixugo (64 caracteres)"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            isSingleLine = true
        }
        page(
            "Teixugo VPN",
            text("Privacidade. Seguranca. Liberdade."),
            button("Criar conta") {
                // Only held here; the backup page is shown before anything else happens with the
                // new key.
                pendingBackup = auth.createNewIdentity()
                showBackup()
            },
            button("Entrar com a chave salva") { login() }.apply { visibility = if (auth.hasLocalIdentity()) View.VISIBLE else View.GONE },
            keyInput,
            button("Entrar com chave existente") {
                // A false result keeps the user on this page with the message; a true one goes on
                // to the same login used for a stored key.
                if (auth.restoreIdentity(keyInput.text.toString())) login()
                else showMessage("Chave invalida. Confira os 64 caracteres.")
            },
        )
    }

    private fun showBackup() {
        val confirm = CheckBox(this).apply { text = "Eu guardei minha chave."; setTextColor(Color.WHITE) }
        page(
            "Guarde sua chave",
            text("Ela e a unica forma de acessar sua conta depois."),
            text(pendingBackup.orEmpty()).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) },
            confirm,
            button("Continuar") { continueBackup(confirm) },
        )
    }

    internal fun login() {
        action {
            // On success the activity is marked signed in, home is drawn, and the account is
            // reloaded inside the same action.
            when (val result = auth.login()) {
                is AuthResult.Success -> {
                    signedIn = true
                    showHome()
                    refresh()
                }
                is AuthResult.Failure -> showMessage(result.message)
            }
        }
    }

    /** Reloads the account; throws when the server can't be asked or the session is gone. */
    internal suspend fun refresh() {
        val response = ApiClient.service.me()
        val body = response.body()
        val current = body?.account
        // Throws IllegalStateException with this text on an HTTP error, a signed-out reply or a
        // missing account; the non-null uses of body and current below rely on it.
        check(response.isSuccessful && body?.logged_in == true && current != null) { "Sessao expirada." }
        account = current
        subscription = body.subscription
        // Gives the VPN controller the server's trial counters and whether a plan exists before
        // the texts are redrawn.
        vpn.observeAccount(current.pubkey, current.trial_bytes_used, current.trial_bytes_cap, body.subscription != null)
        // Servers are fetched only while none is chosen; an empty or failed reply leaves server
        // null, and connect will then refuse.
        if (server == null) server = ApiClient.service.getServers().body()?.servers?.firstOrNull()
        updateConnection()
        // Tried once per activity, and skipped when the controller already reports a connected
        // session.
        if (vpn.settings.autoConnect && !autoConnectAttempted) {
            autoConnectAttempted = true
            if (!vpn.session.value.connected) connect()
        }
    }

    private fun showHome() {
        // LayoutParams sizes are raw pixels, so the button is 360 by 360 pixels whatever the
        // screen density.
        val button = TvConnectButton(this).apply {
            layoutParams = LinearLayout.LayoutParams(360, 360)
            setOnClickListener { toggleConnection() }
        }
        val accountLine = text("")
        val sessionLine = text("")
        page(
            "Teixugo VPN",
            accountLine,
            button,
            sessionLine,
            button("Servidores") { action { refreshAndShowServers() } },
            button("Planos") { action { refreshAndShowPlans() } },
            button("Atualizar") { action { refreshAndNotifyUpdated() } },
            button("Sair") { action { signOut() } },
        )
        // Stored only after page, because page clears these fields before adding the views.
        connectButton = button
        accountText = accountLine
        sessionText = sessionLine
        updateConnection()
        // Focus starts on the connect button for D-pad use.
        button.requestFocus()
    }

    /** Redraws the connect button and the account and session texts of the home view. */
    internal fun updateConnection() {
        val session = vpn.session.value
        connectButton?.update(session.connected, busy)
        // With a plan the line shows its name and end; otherwise it shows trial use from
        // vpn.usedBytes against the cap. Without a loaded account the line is empty.
        accountText?.text = account?.let { current ->
            val plan = subscription?.let { "Plano ${it.plan_name} até ${it.ends_at}" }
                ?: "Teste gratuito: ${bytes(vpn.usedBytes(current.pubkey, current.trial_bytes_used))} de ${bytes(current.trial_bytes_cap)}"
            "Conta ${current.pubkey_short}\n$plan"
        }.orEmpty()
        // While connected, the duration comes from connectionDuration, so 3725 seconds shows as
        // 01:02:05; otherwise the chosen server is shown.
        sessionText?.text = if (session.connected) {
            "Conectado a ${session.serverName}: ${connectionDuration(session.durationSeconds)}\n" +
                "Recebidos ${bytes(session.receivedBytes)} - Enviados ${bytes(session.sentBytes)}"
        } else {
            server?.let { "Servidor: ${it.name} (${it.country_code})" } ?: "Nenhum servidor escolhido"
        }
    }

    private fun toggleConnection() {
        if (busy) return
        val connected = vpn.session.value.connected
        // Android asks the user once for VPN consent; the click is run again once it is given.
        val consentIntent = if (connected) null else VpnService.prepare(this)
        // The connection then starts from the consent callback, not from this click.
        if (consentIntent != null) return consent.launch(consentIntent)
        // getOrThrow turns a failed Result into an exception raised inside action.
        action { if (connected) vpn.disconnect(account?.pubkey).getOrThrow() else connect() }
    }

    private suspend fun connect() {
        // The checkNotNull messages become the exception text when no account or server is set.
        val current = checkNotNull(account) { "Conta nao carregada." }
        val target = checkNotNull(server) { "Nenhum servidor escolhido." }
        vpn.connect(current.pubkey, target.id, target.name).getOrThrow()
    }

    internal suspend fun showShell(title: String) {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page(title, list, button("Voltar") { showHome() })
        // Only the exact title Planos loads plans; any other title loads servers.
        if (title == "Planos") showPlans(list) else showServers(list)
    }

    private suspend fun showServers(list: LinearLayout) {
        // A failed or empty reply gives an empty list, leaving only the back button, and the focus
        // call below then does nothing.
        val servers = ApiClient.service.getServers().body()?.servers.orEmpty()
        servers.forEach { choice ->
            list.addView(button("${choice.name} (${choice.country_code})") { server = choice; showHome() })
        }
        list.getChildAt(0)?.requestFocus()
    }

    private suspend fun showPlans(list: LinearLayout) {
        // checkNotNull throws when no account has been loaded yet.
        val pubkey = checkNotNull(account).pubkey
        // A new checkout session is built each time the list is shown; what lasts between openings
        // is kept per pubkey in AccountCheckoutStore.
        val checkout = TvCheckoutSession(pubkey, ApiClient.service, AccountCheckoutStore(this, pubkey))
        val orderView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        ApiClient.service.getPlans().body()?.plans.orEmpty().forEach { plan ->
            val label = if (checkout.pendingPlanId == plan.id) "Retomar pagamento" else plan.price_brl_formatted
            // start runs inside checkoutAction, so a refusal, such as another plan's payment still
            // pending, appears as the message.
            list.addView(button("${plan.name} - $label") { checkoutAction { showOrder(orderView, checkout, checkout.start(plan)) } })
        }
        // The order area sits below the plan buttons and is redrawn in place by showOrder.
        list.addView(orderView)
        list.getChildAt(0)?.requestFocus()
        // An order left pending from an earlier opening is shown again.
        if (checkout.hasOrder) checkoutAction { checkout.refresh()?.let { showOrder(orderView, checkout, it) } }
    }

    private fun showOrder(view: LinearLayout, checkout: TvCheckoutSession, order: CheckoutOrder) {
        view.removeAllViews()
        // The QR image is added only when qrUrl gives a URL, and the bitmap and its layout are
        // both 480 pixels.
        TvCheckoutSession.qrUrl(order)?.let { url ->
            view.addView(ImageView(this).apply {
                setImageBitmap(CheckoutQr.bitmap(url, 480))
                contentDescription = "QR Code do pagamento"
                layoutParams = LinearLayout.LayoutParams(480, 480)
            })
        }
        view.addView(text("Valor: ${CryptoCheckoutRules.formatAmount(order)}"))
        view.addView(text("Situação: ${order.status}"))
        view.addView(button("Atualizar pagamento") {
            checkoutAction { checkout.refresh()?.let { showOrder(view, checkout, it) } }
        })
        // The new-charge button appears only when canClear allows it; pressing it clears the order
        // and rebuilds the plans page.
        if (TvCheckoutSession.canClear(order)) {
            view.addView(button("Nova cobrança") {
                checkoutAction { checkout.clearCompleted(); showShell("Planos") }
            })
        }
    }

    /** Like action, but shows the checkout's own reason when one of its rules refuses. */
    private fun checkoutAction(operation: suspend () -> Unit) = action {
        try {
            operation()
        } catch (refused: IllegalStateException) {
            showMessage(refused.message ?: "Não foi possível concluir o pagamento.")
        } catch (refused: IllegalArgumentException) {
            showMessage(refused.message ?: "Não foi possível concluir o pagamento.")
        }
    }

    /** Runs an operation through perform, busy until it ends. */
    private fun action(operation: suspend () -> Unit) {
        // busy is set and the screen redrawn before the launch, so the button shows the busy state
        // at once.
        busy = true
        updateConnection()
        lifecycleScope.launch { perform(operation) }
    }

    internal fun showMessage(text: String) {
        message.text = text
    }

    private fun page(title: String, vararg views: View) {
        // Dropping these first makes updateConnection write to nothing while a page other than
        // home is shown.
        connectButton = null
        accountText = null
        sessionText = null
        content.removeAllViews()
        content.addView(text(title).apply { textSize = 30f; setTextColor(Color.rgb(245, 183, 37)) })
        views.forEach(content::addView)
        // Every new page starts with the message cleared.
        message.text = ""
        content.addView(message)
    }

    private fun text(value: String) = TextView(this).apply {
        text = value
        textSize = 18f
        setTextColor(Color.WHITE)
        setPadding(0, 12, 0, 12)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun bytes(value: Long) = Formatter.formatShortFileSize(this, value)
}
