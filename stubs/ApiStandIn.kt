/*
 * Stand-in for the backend API, on the test class path only: a small HTTP server on 127.0.0.1
 * that serves every call of ApiService with the backend's rules (sign-in by a signed Nostr
 * challenge, cookie sessions, accounts and the free trial, plans and servers from plans.json and
 * servers.json, checkout orders, WireGuard peers). Billing is not rebuilt: nothing here marks an
 * order paid, so every order stays unpaid unless test code sets it finished and paid.
 */
package com.obnerel.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.acinq.secp256k1.Secp256k1
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64

class ApiStandIn : AutoCloseable {
    class Account(val pubkey: String) {
        var trialBytesUsed = 0L
        var trialBytesCap = TRIAL_BYTES_CAP
    }

    class Order(val id: String, val pubkey: String, val planId: Int, val method: String, val amount: String) {
        var status = "waiting"
        var paid = false
    }

    class Peer(val id: Int, val pubkey: String)

    private class Refused(val code: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val nonces = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, String>()
    private val trialDevices = mutableMapOf<String, String>()
    private val ordersByRequest = mutableMapOf<Pair<String, String>, Order>()
    private val peers = mutableMapOf<Int, Peer>()
    private var nextPeerId = 1
    private val plans = data("plans.json")
    private val servers = data("servers.json")
    val accounts = mutableMapOf<String, Account>()
    val orders = mutableMapOf<String, Order>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            synchronized(this) {
                val (code, body) = try {
                    200 to route(exchange)
                } catch (refused: Refused) {
                    refused.code to mapOf("success" to false, "error" to refused.message)
                }
                val bytes = gson.toJson(body).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange): Map<String, Any?> {
        val request = if (exchange.requestMethod == "POST") {
            JsonParser.parseString(exchange.requestBody.reader().readText().ifBlank { "{}" }).asJsonObject
        } else {
            JsonObject()
        }
        return when (exchange.requestURI.path) {
            "/api/auth/challenge.php" -> mapOf("success" to true, "nonce" to hex(32).also { nonces += it })
            "/api/auth/verify.php" -> verify(exchange, request.getAsJsonObject("event") ?: JsonObject())
            "/api/me.php" -> me(exchange)
            "/api/plans.php" -> mapOf("success" to true, "plans" to plans)
            "/api/servers.php" -> mapOf("success" to true, "servers" to servers)
            "/api/checkout/start.php" -> mapOf("success" to true, "order" to json(startCheckout(account(exchange), request)))
            "/api/checkout/status.php" -> {
                val id = exchange.requestURI.query.orEmpty().removePrefix("order_id=")
                val order = orders[id]?.takeIf { it.pubkey == account(exchange).pubkey }
                    ?: throw Refused(404, "Pedido nao encontrado.")
                mapOf("success" to true, "order" to json(order))
            }
            "/api/wireguard/create-peer.php" -> createPeer(account(exchange), request)
            "/api/wireguard/revoke-peer.php" -> {
                val account = account(exchange)
                val id = request.get("peer_id")?.asInt
                if (peers[id]?.pubkey != account.pubkey) throw Refused(404, "Conexao nao encontrada.")
                peers.remove(id)
                mapOf("success" to true, "message" to "Conexao encerrada.")
            }
            "/api/logout.php" -> {
                sessions.remove(sessionId(exchange))
                exchange.responseHeaders.add("Set-Cookie", "session=; Path=/; Max-Age=0")
                mapOf("success" to true, "message" to "Sessao encerrada.")
            }
            else -> throw Refused(404, "Endereco desconhecido.")
        }
    }

    /** Accepts a kind 22242 event over an unused nonce of ours, with its NIP-01 id signed by pubkey. */
    private fun verify(exchange: HttpExchange, event: JsonObject): Map<String, Any?> {
        val pubkey = event.get("pubkey")?.asString.orEmpty()
        val content = event.get("content")?.asString.orEmpty()
        if (event.get("kind")?.asInt != 22242 || !nonces.remove(content)) throw Refused(401, "Desafio invalido ou ja usado.")
        val serialized = JsonArray().apply {
            add(0); add(pubkey); add(event.get("created_at")); add(event.get("kind")); add(event.get("tags")); add(content)
        }
        val id = MessageDigest.getInstance("SHA-256").digest(gson.toJson(serialized).toByteArray())
        val valid = runCatching {
            event.get("id").asString == id.hex() &&
                Secp256k1.get().verifySchnorr(event.get("sig").asString.unhex(), id, pubkey.unhex())
        }.getOrDefault(false)
        if (!valid) throw Refused(401, "Assinatura invalida.")
        val session = hex(32)
        sessions[session] = pubkey
        accounts.getOrPut(pubkey) { Account(pubkey) }
        exchange.responseHeaders.add("Set-Cookie", "session=$session; Path=/; HttpOnly")
        return mapOf("success" to true, "pubkey" to pubkey)
    }

    private fun me(exchange: HttpExchange): Map<String, Any?> {
        val account = sessions[sessionId(exchange)]?.let(accounts::get)
            ?: return mapOf("success" to true, "logged_in" to false)
        val subscription = subscription(account)
        return mapOf(
            "success" to true,
            "logged_in" to true,
            "account" to mapOf(
                "pubkey" to account.pubkey,
                "pubkey_short" to "${account.pubkey.take(8)}...${account.pubkey.takeLast(4)}",
                "trial_bytes_used" to account.trialBytesUsed,
                "trial_bytes_cap" to account.trialBytesCap,
                "status" to if (subscription != null) "active" else "trial",
            ),
            "subscription" to subscription,
            "trial_device_policy" to 1,
        )
    }

    /** The plan that the latest finished and paid order of the account gives, from today on. */
    private fun subscription(account: Account): Map<String, Any?>? {
        val order = orders.values.lastOrNull { it.pubkey == account.pubkey && it.status == "finished" && it.paid } ?: return null
        val plan = plan(order.planId)
        return mapOf(
            "id" to order.id.hashCode().and(0x7fffffff),
            "plan_id" to order.planId,
            "plan_name" to plan.get("name").asString,
            "max_devices" to plan.get("max_devices").asInt,
            "starts_at" to LocalDate.now().toString(),
            "ends_at" to LocalDate.now().plusDays(plan.get("duration_days").asLong).toString(),
        )
    }

    private fun startCheckout(account: Account, request: JsonObject): Order {
        val planId = request.get("plan_id")?.asInt ?: 0
        val plan = plans.map { it.asJsonObject }.firstOrNull { it.get("id").asInt == planId } ?: throw Refused(400, "Plano inexistente.")
        val key = request.get("request_key")?.asString.orEmpty()
        if (!key.matches(Regex("[0-9a-f]{32}"))) throw Refused(400, "Chave de pedido invalida.")
        val method = request.get("payment_method")?.asString ?: "pix"
        if (method !in setOf("pix", "crypto")) throw Refused(400, "Forma de pagamento invalida.")
        // One account and request key always give back the same order.
        return ordersByRequest.getOrPut(account.pubkey to key) {
            Order(hex(16), account.pubkey, planId, method, plan.get("price_brl").asString).also { orders[it.id] = it }
        }
    }

    private fun json(order: Order): Map<String, Any?> = mapOf(
        "id" to order.id,
        "plan_id" to order.planId,
        "status" to order.status,
        "amount" to order.amount,
        "currency" to "BRL",
        "paid" to order.paid,
        "provider" to if (order.method == "pix") "fastdepix" else "nowpayments",
        "pix_code" to if (order.method == "pix") pixCode(order) else null,
        "checkout_url" to if (order.method == "crypto") "https://nowpayments.io/payment/?iid=${order.id}" else null,
    )

    /** A Pix copy-and-paste code in EMV form: the amount, the order as its reference, then CRC16. */
    private fun pixCode(order: Order): String {
        fun field(id: String, value: String) = id + "%02d".format(value.length) + value
        val payload = field("00", "01") +
            field("26", field("00", "br.gov.bcb.pix") + field("01", "pagamentos@teixugo.invalid")) +
            field("52", "0000") + field("53", "986") + field("54", order.amount) + field("58", "BR") +
            field("59", "TEIXUGO VPN") + field("60", "SAO PAULO") + field("62", field("05", order.id)) + "6304"
        var crc = 0xFFFF
        for (byte in payload.toByteArray()) {
            crc = crc xor (byte.toInt() and 0xFF shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return payload + "%04X".format(crc)
    }

    /** A trial (no subscription) needs a device hash, one account per device, and bytes left. */
    private fun createPeer(account: Account, request: JsonObject): Map<String, Any?> {
        val serverId = request.get("server_id")?.asInt
        val server = servers.map { it.asJsonObject }.firstOrNull { it.get("id").asInt == serverId } ?: throw Refused(400, "Servidor inexistente.")
        val trial = subscription(account) == null
        if (trial) {
            val device = request.get("device_hash")?.asString.orEmpty()
            if (!device.matches(Regex("[0-9a-f]{64}"))) throw Refused(400, "Aparelho nao identificado para o teste gratuito.")
            if (trialDevices.getOrPut(device) { account.pubkey } != account.pubkey) {
                throw Refused(403, "Este aparelho ja usou o teste gratuito com outra conta.")
            }
            if (account.trialBytesUsed >= account.trialBytesCap) throw Refused(403, "O teste gratuito chegou ao limite. Escolha um plano.")
        }
        val peer = Peer(nextPeerId++, account.pubkey).also { peers[it.id] = it }
        // Both keys are fresh random bytes on every call and the endpoint is the same for every
        // server. In WireGuard the [Peer] key must be the server's real public key, so this config
        // can't reach any server.
        val config = """
            [Interface]
            PrivateKey = ${key()}
            Address = 10.66.0.${peer.id % 250 + 2}/32
            DNS = 10.66.0.1

            [Peer]
            PublicKey = ${key()}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = localhost:51820
        """.trimIndent()
        return mapOf(
            "success" to true,
            "peer_id" to peer.id,
            "config" to config,
            "server" to mapOf("name" to server.get("name").asString, "country_code" to server.get("country_code").asString),
            "is_trial" to trial,
        )
    }

    fun peerIds(pubkey: String): Set<Int> = peers.values.filter { it.pubkey == pubkey }.map { it.id }.toSet()

    private fun account(exchange: HttpExchange): Account =
        sessions[sessionId(exchange)]?.let(accounts::get) ?: throw Refused(401, "Entre novamente.")

    private fun sessionId(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")

    private fun plan(id: Int) = plans.map { it.asJsonObject }.first { it.get("id").asInt == id }

    private fun data(name: String): JsonArray =
        JsonParser.parseString(javaClass.getResource("/$name")!!.readText()).asJsonArray

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).hex()

    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    companion object {
        const val TRIAL_BYTES_CAP = 500L * 1024 * 1024
    }
}
