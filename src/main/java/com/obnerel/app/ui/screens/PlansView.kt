/*
 * Shows the plan list for one account key and runs a Pix checkout for it. It loads the plans,
 * creates an order, shows the order's QR code, copyable code or checkout link, and follows the
 * order's status. Plans load on entry and again whenever the reload counter changes. A stored
 * order id starts status polling while the screen is resumed. Checkout state lives in
 * SharedPreferences under keys that end with the pubkey. startCheckout saves a request id, payment
 * method and pending plan before calling the server, and clearing an order removes those keys so a
 * new charge can be started.
 */
package com.obnerel.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.Gson
import com.obnerel.app.network.ApiClient
import com.obnerel.app.network.dto.CheckoutOrder
import com.obnerel.app.network.dto.CheckoutRequest
import com.obnerel.app.network.dto.Plan
import com.obnerel.app.network.dto.SimpleResponse
import com.obnerel.app.payment.CheckoutQr
import com.obnerel.app.payment.CryptoCheckoutRules
import com.obnerel.app.payment.TvCheckoutSession
import com.obnerel.app.ui.theme.TeixugoGold
import com.obnerel.app.ui.theme.TeixugoTextMuted
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Keeps the screen state in Compose state and hands setters to the non-composable helpers below.
 * The helpers write results back through those setters, and the recomposition that follows shows
 * them.
 */
@Composable
fun PlansView(pubkey: String, onBack: () -> Unit, onPaymentConfirmed: suspend () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The coroutines for polling and checkout outlive a single composition, so they read the
    // latest onPaymentConfirmed through this State instead of the lambda captured when they
    // started.
    val refreshAccount = rememberUpdatedState(onPaymentConfirmed)
    val prefs = remember(context) {
        context.getSharedPreferences("teixugo_checkout", Context.MODE_PRIVATE)
    }
    // Keys include the pubkey so each account keeps its own pending order; pubkey "abc" gives
    // "order_abc" and "pending_plan_abc".
    val orderPref = "order_$pubkey"
    val pendingPlanPref = "pending_plan_$pubkey"
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    // Error and order are kept as State objects, not only as delegated vars, so the status-polling
    // call can receive them and write them from its coroutine.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val orderState = remember { mutableStateOf<CheckoutOrder?>(null) }
    var order by orderState
    // Keyed on pubkey, so switching accounts reads that account's stored order id again.
    var orderId by remember(pubkey) { mutableStateOf(prefs.getString(orderPref, null)) }
    var pendingPlanId by remember(pubkey) {
        // A stored pending plan of 0 is passed when none was saved. The non-null result locks
        // every other plan's button and marks this plan as resumable.
        mutableStateOf(CryptoCheckoutRules.pendingPlan(prefs.getInt(pendingPlanPref, 0), prefs.all.keys, pubkey))
    }
    // Both counters exist only to restart the effects keyed on them; incrementing either one
    // reruns that effect.
    var reload by remember { mutableStateOf(0) }
    var refreshStatus by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        loading = true
        error = null
        try {
            val response = ApiClient.service.getPlans()
            // An HTTP failure and a body with success other than true are both treated as errors,
            // using the server's error text when it can be parsed.
            if (!response.isSuccessful || response.body()?.success != true) {
                error = response.checkoutError("Nao foi possivel carregar os planos.")
                return@LaunchedEffect
            }
            plans = response.body()?.plans.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = "Verifique sua conexao para carregar os planos."
        } finally {
            loading = false
        }
    }

    // Restarts whenever orderId changes or the retry button bumps refreshStatus; a null orderId
    // means there is nothing to poll, so the effect ends at once.
    LaunchedEffect(orderId, lifecycleOwner, refreshStatus) {
        val id = orderId ?: return@LaunchedEffect
        // repeatOnLifecycle cancels the block when the screen drops below RESUMED and starts it
        // again from the beginning on resume, so no status requests run in the background.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollCheckoutStatus(id, orderState, errorState, refreshAccount)
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TextButton(onClick = onBack) { Text("Voltar") }
        Text("Planos", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        if (loading) CircularProgressIndicator()
        error?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error)
            // Retry reruns both the plan load and the status polling, because the message may have
            // come from either one.
            TextButton(onClick = { reload++; refreshStatus++ }) { Text("Tentar novamente") }
        }
        // The payment section appears as soon as an order id is known, before any status reply has
        // arrived.
        if (orderId != null) {
            val currentOrder = order
            Text("Pagamento", fontWeight = FontWeight.Bold)
            Text(currentOrder?.let { paymentStatusText(it) } ?: "Consultando pagamento...", color = TeixugoTextMuted)
            currentOrder?.let { currentOrder ->
                Text(CryptoCheckoutRules.formatAmount(currentOrder), color = TeixugoGold)
                CryptoCheckoutRules.pixCode(currentOrder)?.let { pixCode ->
                    val qr = remember(pixCode) {
                        runCatching {
                            CheckoutQr.bitmap(pixCode, 696).asImageBitmap()
                        }.getOrNull()
                    }
                    Spacer(Modifier.height(12.dp))
                    qr?.let {
                        Image(
                            bitmap = it,
                            contentDescription = "QR Code Pix deste pedido",
                            modifier = Modifier.size(232.dp),
                        )
                    }
                    Text("Pix via DePix. Escaneie com o aplicativo do banco ou copie o codigo. Confira o valor antes de pagar.")
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Pix", pixCode))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Copiar codigo Pix") }
                    SelectionContainer {
                        Text(pixCode, fontSize = 12.sp)
                    }
                    currentOrder.pix_expires_at?.let {
                        Text("Validade informada: $it", color = TeixugoTextMuted)
                    }
                }
                // The external checkout link is offered only for providers other than fastdepix
                // and only while the order is not terminal.
                if (currentOrder.provider != "fastdepix" && !currentOrder.isTerminal) {
                    currentOrder.checkout_url?.let { checkoutUrl ->
                        Button(
                            onClick = {
                                openCheckout(context, checkoutUrl) { error = it }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Abrir pagamento") }
                    }
                }
                // Clearing commits the removal of the order id, the pending plan, and that plan's
                // request and method keys. commit is synchronous and returns false on failure, and
                // in that case no in-memory state changes.
                if (TvCheckoutSession.canClear(currentOrder)) {
                    TextButton(onClick = {
                        if (!prefs.edit()
                                .remove(orderPref)
                                .remove(pendingPlanPref)
                                .remove("request_${pubkey}_${currentOrder.plan_id}")
                                .remove("method_${pubkey}_${currentOrder.plan_id}")
                                .commit()
                        ) {
                            error = "Nao foi possivel liberar o pedido anterior no aparelho."
                            return@TextButton
                        }
                        pendingPlanId = CryptoCheckoutRules.pendingPlan(0, prefs.all.keys, pubkey)
                        order = null
                        orderId = null
                    }) {
                        Text(if (CryptoCheckoutRules.isConfirmed(currentOrder)) "Renovar plano" else "Criar nova cobranca")
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        if (!loading && plans.isEmpty() && error == null) Text("Nenhum plano disponivel.")
        val requestedPlan = pendingPlanId
        // A pending plan that is missing from the loaded list leaves every plan button locked, so
        // this message explains why nothing can be started.
        if (!loading && orderId == null && requestedPlan != null && plans.none { it.id == requestedPlan }) {
            Text(
                "Pedido anterior vinculado a um plano indisponivel. Contate o suporte.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        plans.forEach { plan ->
            HorizontalDivider()
            Column(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(plan.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(plan.price_brl_formatted, color = TeixugoGold, fontWeight = FontWeight.Bold)
                }
                Text("${plan.duration_days} dias", color = TeixugoTextMuted)
                Text("${plan.max_devices} dispositivo(s)", color = TeixugoTextMuted)
                Spacer(Modifier.height(12.dp))
                // With pendingPlanId 3, the button for plan 3 stays enabled to resume and every
                // other plan is locked; with null, no plan is locked.
                val lockedByOtherPayment = pendingPlanId?.let { it != plan.id } == true
                val canStart = !busy && orderId == null && !lockedByOtherPayment
                Button(
                    onClick = {
                        startCheckout(
                            scope, busy, orderId, pendingPlanId,
                            { busy = it }, { orderId = it }, { pendingPlanId = it }, { order = it }, { error = it },
                            pubkey, prefs, pendingPlanPref, orderPref, refreshAccount, context, plan,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canStart,
                ) {
                    Text(
                        when {
                            busy -> "Criando cobranca..."
                            // busy is checked first, so the in-progress label wins over the resume
                            // label while a request is running.
                            pendingPlanId == plan.id -> "Retomar pagamento"
                            else -> "Pagar com Pix"
                        },
                    )
                }
            }
        }
    }
}

/**
 * Gets snapshot values plus setters because it runs outside composition. Its launched coroutine
 * reports results only through the setters.
 */
private fun startCheckout(
    scope: CoroutineScope,
    busy: Boolean,
    orderId: String?,
    pendingPlanId: Int?,
    setBusy: (Boolean) -> Unit,
    setOrderId: (String) -> Unit,
    setPendingPlanId: (Int?) -> Unit,
    setOrder: (CheckoutOrder?) -> Unit,
    setError: (String?) -> Unit,
    pubkey: String,
    prefs: SharedPreferences,
    pendingPlanPref: String,
    orderPref: String,
    refreshAccount: State<suspend () -> Unit>,
    context: Context,
    plan: Plan,
) {
    // Repeats the button's enabled check, since a click can arrive before the disabled state has
    // recomposed.
    if (busy || orderId != null || pendingPlanId?.let { it != plan.id } == true) return
    setBusy(true); setError(null)
    scope.launch {
        try {
            // Persist the request id and payment method before the network call so a retry reuses them.
            val requestPref = "request_${pubkey}_${plan.id}"
            val methodPref = "method_${pubkey}_${plan.id}"
            var requestId = prefs.getString(requestPref, null)
            // With no stored method, a new request (no stored id) uses "pix" and an existing
            // request id uses "crypto"; any other stored value aborts through the catch below.
            val paymentMethod = prefs.getString(methodPref, null) ?: if (requestId == null) "pix" else "crypto"
            if (paymentMethod !in setOf("pix", "crypto")) error("Forma de pagamento local invalida.")
            // A dash-free random UUID is 32 hex characters.
            if (requestId == null) requestId = UUID.randomUUID().toString().replace("-", "")
            // The ids are committed before any network call. If the commit fails, no request is
            // sent, so the server never sees an order the device could not resume.
            if (!CryptoCheckoutRules.isOrderId(requestId) ||
                !prefs.edit()
                    .putString(requestPref, requestId)
                    .putString(methodPref, paymentMethod)
                    .putInt(pendingPlanPref, plan.id)
                    .commit()
            ) {
                setError("Nao foi possivel guardar o pedido no aparelho. Nenhuma nova cobranca foi solicitada.")
                return@launch
            }
            // Locks the other plans right away, so the UI matches the stored pending plan during
            // the request.
            setPendingPlanId(plan.id)
            val response = ApiClient.service.startCheckout(
                CheckoutRequest(plan.id, requestId, paymentMethod),
            )
            val created = response.body()?.order
            // The reply must match the requested plan. A Pix request must come back from the
            // fastdepix provider, or it is treated as a failure.
            if (!response.isSuccessful || response.body()?.success != true || created == null ||
                !CryptoCheckoutRules.matches(created, expectedPlan = plan.id) ||
                (paymentMethod == "pix" && created.provider != "fastdepix")
            ) {
                setError(response.checkoutError("Nao foi possivel iniciar o pagamento."))
                return@launch
            }
            // The order id is stored before it is shown. Setting it starts the polling effect, and
            // after a restart the screen can find the order again.
            if (prefs.edit().putString(orderPref, created.id).commit()) {
                setOrder(created); setOrderId(created.id)
                // An order that is already confirmed refreshes the account at once rather than
                // waiting for polling.
                if (CryptoCheckoutRules.isConfirmed(created)) refreshAccount.value()
                created.checkout_url
                    ?.takeIf { !created.isTerminal }
                    ?.let { openCheckout(context, it, setError) }
            } else {
                // The request and method keys are still stored, so resuming resends the same
                // request id.
                setError("Nao foi possivel salvar a cobranca. Toque em retomar para recuperar o mesmo pedido.")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            setError("Nao foi possivel criar a cobranca. Tente novamente.")
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Checks the URL with CryptoCheckoutRules before anything is launched, and reports the problem
 * through setError instead of throwing.
 */
private fun openCheckout(context: Context, checkoutUrl: String, setError: (String?) -> Unit) {
    val uri = Uri.parse(checkoutUrl)
    if (!CryptoCheckoutRules.isCheckoutUrl(checkoutUrl)) {
        setError("Endereco de pagamento invalido.")
        return
    }
    try {
        // A plain ACTION_VIEW intent; a missing handler becomes a message instead of a crash.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        setError("Nenhum navegador disponivel para abrir o pagamento.")
    }
}

/**
 * Polls one order every five seconds until a valid reply reports a terminal status. Errors never
 * end the loop; only cancellation or a terminal order does.
 */
private suspend fun pollOrder(
    id: String,
    setOrder: (CheckoutOrder?) -> Unit,
    setError: (String?) -> Unit,
    refreshAccount: State<suspend () -> Unit>,
) {
    while (true) {
        try {
            val response = ApiClient.service.checkoutStatus(id)
            val resolved = response.body()?.order
            val valid = response.isSuccessful && response.body()?.success == true &&
                resolved != null && CryptoCheckoutRules.matches(resolved, expectedId = id, expectedPlan = resolved.plan_id)
            if (valid) {
                setOrder(resolved)
                setError(null)
                // valid implies resolved is non-null. A confirmed terminal order refreshes the
                // account once before polling stops.
                if (resolved!!.isTerminal) {
                    if (CryptoCheckoutRules.isConfirmed(resolved)) refreshAccount.value()
                    return
                }
            } else {
                // On a bad reply, the last good order stays in place and only the message changes.
                setError(response.checkoutError("Nao foi possivel atualizar o pagamento."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            setError("Nao foi possivel atualizar o pagamento. Tentando novamente sem perder o pedido.")
        }
        // The delay also follows errors and exceptions, so a failing server is retried at the same
        // pace.
        delay(5_000)
    }
}

/**
 * Maps server status strings to Portuguese text. "finished" reads as completed only when
 * CryptoCheckoutRules also considers the order confirmed, and unknown statuses fall back to a
 * neutral text.
 */
private fun paymentStatusText(order: CheckoutOrder): String = when (order.status) {
    "confirmed", "confirming", "sending" -> "Pagamento em processamento."
    "finished" -> if (CryptoCheckoutRules.isConfirmed(order)) "Pagamento concluido." else "Aguardando confirmacao do servidor."
    "waiting" -> "Aguardando pagamento."
    "partially_paid" -> "Pagamento parcial. Complete o valor no checkout."
    "expired" -> "Cobranca expirada."
    "failed" -> "Nao foi possivel concluir o pagamento."
    "refunded" -> "Pagamento reembolsado."
    "creating" -> "Preparando cobranca."
    "creation_unknown" -> "Cobranca em verificacao. Contate o suporte antes de tentar novamente."
    "creation_failed" -> "Nao foi possivel concluir o pagamento."
    else -> "Consultando pagamento."
}

/**
 * Parses the error body as a SimpleResponse and returns its error field. A missing body, empty or
 * malformed JSON, a null error field, or any read failure yields the fallback. Reading the body
 * with string() consumes it.
 */
internal fun Response<*>.checkoutError(fallback: String): String = try {
    Gson().fromJson(errorBody()?.string(), SimpleResponse::class.java)?.error ?: fallback
} catch (_: Exception) { fallback }
