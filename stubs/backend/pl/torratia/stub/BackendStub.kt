/*
 * Stand-in for the vehicle web backend behind EvoTechApi (its wp-json endpoints), which cannot be
 * had here. A small HTTP server on 127.0.0.1 (JDK HttpServer + Gson) that keeps real state seeded
 * from backend-seed.json: users, tokens, one-time pairing codes, devices with their relay channels
 * and their latest telemetry. Used by the tests and by the start command.
 */
package pl.torratia.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendStub(seedJson: String = BackendStub::class.java.getResource("/backend-seed.json")!!.readText()) {

    class Channel(val number: Int, var name: String? = null) {
        var state = 0
        var autoOffAt: Instant? = null
        var lastAck: String? = null
    }

    private class Session(val username: String, val expiresAt: Instant)

    private val seed = JsonParser.parseString(seedJson).asJsonObject
    private val users = seed.getAsJsonArray("users").map { it.asJsonObject }.associateBy { it.str("username")!! }
    private val pairingCodes = ConcurrentHashMap(seed.getAsJsonObject("pairing_codes").entrySet().associate { it.key to it.value.asString })
    val devices: Map<String, JsonObject> = seed.getAsJsonArray("devices").map { it.asJsonObject }.associateBy { it.str("device_id")!! }
    /** Relay channels of each device; a device seeded with "legacy_relays" answers in the legacy format. */
    val channels: Map<String, List<Channel>> = devices.mapValues { (_, d) ->
        d.getAsJsonArray("legacy_relays")?.mapIndexed { i, n -> Channel(i, n.asString) }
            ?: List(d.get("channels")?.asInt ?: 0) { Channel(it) }
    }
    private val sessions = ConcurrentHashMap<String, Session>()
    /** Lifetime of new tokens, in seconds. */
    @Volatile var tokenLifetimeSeconds = 7L * 24 * 3600
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BackendStub = apply {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { handle(ex) }
            } catch (e: Exception) {
                send(ex, 500, error("internal_error", e.toString(), 500))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Makes every token issued so far expire now. */
    fun expireAllTokens() {
        sessions.replaceAll { _, s -> Session(s.username, Instant.now().minusSeconds(1)) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        val method = ex.requestMethod
        when {
            method == "POST" && path == "wp-json/jwt-auth/v1/token" -> login(ex, body)
            method == "POST" && path == "wp-json/evotech/v1/pairing/exchange" -> pair(ex, body)
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: query["token"]
                if (token == null) return send(ex, 401, error("jwt_auth_no_auth_header", "Authorization header not found.", 401))
                val session = sessions[token]
                if (session == null || session.expiresAt.isBefore(Instant.now())) {
                    return send(ex, 403, error("jwt_auth_invalid_token", if (session == null) "Wrong number of segments" else "Expired token", 403))
                }
                val user = users.getValue(session.username)
                when {
                    method == "POST" && path == "wp-json/jwt-auth/v1/token/validate" ->
                        send(ex, 200, JsonObject().apply { addProperty("code", "jwt_auth_valid_token"); add("data", JsonObject().apply { addProperty("status", 200) }) })
                    method == "GET" && path == "wp-json/evotech/v1/devices" -> listDevices(ex, user)
                    method == "GET" && path == "wp-json/evotech/v1/pcf/status" -> ownDevice(ex, user, query["device_id"])?.let { relayStatus(ex, it) }
                    method == "POST" && path == "wp-json/evotech/v1/pcf/cmd" -> ownDevice(ex, user, body.str("device_id"))?.let { relayCommand(ex, it, body) }
                    method == "GET" && path == "wp-json/evotech/v1/telemetry" -> ownDevice(ex, user, query["device_id"])?.let { telemetry(ex, it) }
                    else -> send(ex, 404, error("rest_no_route", "No route was found matching the URL and request method.", 404))
                }
            }
        }
    }

    private fun login(ex: HttpExchange, body: JsonObject) {
        val user = users[body.str("username")]
        when {
            user == null -> send(ex, 403, error("[jwt_auth] invalid_username", "Nieznana nazwa użytkownika.", 403))
            user.str("password") != body.str("password") -> send(ex, 403, error("[jwt_auth] incorrect_password", "Podane hasło jest nieprawidłowe.", 403))
            else -> send(ex, 200, JsonObject().apply {
                addProperty("token", newToken(user.str("username")!!))
                addProperty("expires_in", tokenLifetimeSeconds)
                addProperty("user_email", user.str("email"))
                addProperty("user_display_name", user.str("display_name"))
                addProperty("user_nicename", user.str("nicename"))
            })
        }
    }

    private fun pair(ex: HttpExchange, body: JsonObject) {
        val username = body.str("token")?.let { pairingCodes.remove(it) }
            ?: return send(ex, 400, error("invalid_pairing_token", "Kod parowania jest nieważny lub został już użyty.", 400))
        val user = users.getValue(username)
        send(ex, 200, JsonObject().apply {
            addProperty("token", newToken(username))
            addProperty("user_email", user.str("email"))
            addProperty("user_display_name", user.str("display_name"))
            addProperty("username", username)
            addProperty("message", "Sparowano urządzenie ${body.str("device_info") ?: ""}".trim())
        })
    }

    private fun listDevices(ex: HttpExchange, user: JsonObject) {
        val list = JsonArray()
        user.getAsJsonObject("devices").entrySet().forEach { (id, role) ->
            val d = devices.getValue(id)
            list.add(JsonObject().apply {
                for (key in listOf("device_id", "device_name", "serial_number", "model", "firmware_version", "vehicle_id", "connection_status", "lat", "lng")) {
                    d.get(key)?.let { add(key, it) }
                }
                add("role", role)
            })
        }
        send(ex, 200, JsonObject().apply { add("devices", list) })
    }

    private fun ownDevice(ex: HttpExchange, user: JsonObject, id: String?): String? {
        if (id != null && user.getAsJsonObject("devices").has(id)) return id
        send(ex, 404, error("device_not_found", "Nie znaleziono urządzenia.", 404))
        return null
    }

    private fun relayStatus(ex: HttpExchange, id: String) {
        val device = devices.getValue(id)
        val now = Instant.now()
        val list = channels.getValue(id)
        list.forEach { c -> if (c.autoOffAt?.isBefore(now) == true) { c.state = 0; c.autoOffAt = null } }
        send(ex, 200, JsonObject().apply {
            addProperty("device_id", id)
            addProperty("connection", device.str("connection_status"))
            if (device.has("legacy_relays")) {
                add("relays", gson.toJsonTree(list.map { mapOf("id" to it.number, "name" to it.name, "state" to (it.state == 1), "type" to "relay") }))
            } else {
                addProperty("shadow_byte", list.sumOf { it.state shl it.number })
                addProperty("last_seen", now.toString())
                add("channels", gson.toJsonTree(list.map {
                    mapOf("channel" to it.number, "desired" to it.state, "reported" to it.state, "pending" to 0,
                        "auto_off_time" to it.autoOffAt?.toString(), "last_ack_ts" to it.lastAck, "error" to null)
                }))
            }
        })
    }

    /** The box takes commands only while it is online; a command is acknowledged at once. */
    private fun relayCommand(ex: HttpExchange, id: String, body: JsonObject) {
        val channel = channels.getValue(id).firstOrNull { it.number == body.get("channel")?.asInt }
            ?: return send(ex, 400, JsonObject().apply { addProperty("ok", false); addProperty("code", "invalid_channel") })
        val action = body.str("action")
        if (devices.getValue(id).str("connection_status") != "online" || action !in listOf("on", "off", "pulse", "timer")) {
            return send(ex, 200, JsonObject().apply { addProperty("ok", false); addProperty("cmd_id", body.str("cmd_id")) })
        }
        channel.autoOffAt = if (action == "timer") Instant.now().plusSeconds((body.get("duration")?.asLong ?: 0)) else null
        channel.state = if (action == "on" || action == "timer") 1 else 0
        channel.lastAck = Instant.now().toString()
        send(ex, 200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("cmd_id", body.str("cmd_id"))
            addProperty("pending", false)
            addProperty("desired", channel.state)
            addProperty("auto_off", channel.autoOffAt?.toString())
        })
    }

    private fun telemetry(ex: HttpExchange, id: String) {
        val device = devices.getValue(id)
        val t = device.getAsJsonObject("telemetry").deepCopy().apply {
            addProperty("device_id", id)
            addProperty("timestamp", Instant.now().epochSecond)
            addProperty("is_online", device.str("connection_status") == "online")
        }
        send(ex, 200, JsonObject().apply { add("telemetry", t) })
    }

    private fun newToken(username: String): String =
        UUID.randomUUID().toString().also { sessions[it] = Session(username, Instant.now().plusSeconds(tokenLifetimeSeconds)) }

    private fun error(code: String, message: String, status: Int) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
        add("data", JsonObject().apply { addProperty("status", status) })
    }

    private fun send(ex: HttpExchange, status: Int, json: JsonElement) {
        val bytes = gson.toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
}
