// Stand-in for the ZONVIK cloud, which can't be had here: a small in-memory HTTP server on
// com.sun.net.httpserver that does the server's work for the calls ZonvikCloud makes (jobsites,
// sessions and their bearer tokens, refusals, live trucks, packets, pickup pings, expiry of stale
// sessions). It starts from the jobsite data file beside it; a test or run may move a session to
// another jobsite as an admin would. Tests and the start run use it; the app never links it.
package com.brivemex.zonvik.stubs

import com.brivemex.zonvik.Jobsite
import com.brivemex.zonvik.LiveTruckState
import com.brivemex.zonvik.TruckAssignment
import com.brivemex.zonvik.zonvikJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class CloudStub(port: Int = 8787, jobsiteFile: File = File("stubs/cloud/jobsites.json")) : AutoCloseable {
    val jobsites: List<Jobsite> = zonvikJson.decodeFromString(jobsiteFile.readText())
    private val sessions = LinkedHashMap<UUID, TruckAssignment>()
    private val tokens = HashMap<String, UUID>()
    private val liveTrucks = HashMap<UUID, LiveTruckState>()
    private val packets = ArrayList<LiveTruckState>()
    private val pings = ArrayList<JsonObject>()
    private val requests = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    fun jobsite(name: String) = jobsites.first { it.name == name }

    @Synchronized fun session(id: UUID) = sessions[id]
    @Synchronized fun sessions() = sessions.values.toList()
    @Synchronized fun token(id: UUID) = tokens.entries.firstOrNull { it.value == id }?.key
    @Synchronized fun liveTruck(id: UUID) = liveTrucks[id]
    @Synchronized fun packets() = packets.toList()
    @Synchronized fun pings() = pings.toList()
    @Synchronized fun requests() = requests.toList()

    /** What an admin does: the session continues at another jobsite. */
    @Synchronized fun moveSession(id: UUID, jobsiteID: UUID) {
        sessions[id] = sessions.getValue(id).copy(jobsiteID = jobsiteID)
    }

    /** What the server does to a token it no longer trusts. */
    @Synchronized fun revokeTokens(id: UUID) {
        tokens.values.removeAll { it == id }
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val auth = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, text) = try {
            synchronized(this) {
                requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
                route(exchange.requestMethod, exchange.requestURI.path, body, auth)
            }
        } catch (error: Exception) {
            400 to message(error.message ?: "Bad request")
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: String, auth: String?): Pair<Int, String> {
        val parts = path.trim('/').split('/')
        val id = parts.getOrNull(1)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        return when {
            method == "GET" && path == "/jobsites" -> 200 to zonvikJson.encodeToString(jobsites.filter { it.isActive })
            method == "POST" && path == "/sessions/expire-stale" -> expireStale()
            method == "POST" && path == "/sessions" -> begin(zonvikJson.decodeFromString(body))
            method == "POST" && path == "/packets" -> {
                val packet = zonvikJson.decodeFromString<LiveTruckState>(body)
                refusal(packet.assignmentID, auth) ?: run {
                    packets += packet
                    liveTrucks[packet.assignmentID] = packet
                    200 to "{}"
                }
            }
            method == "POST" && path == "/pickup-pings" -> {
                val ping = zonvikJson.parseToJsonElement(body).jsonObject
                refusal(UUID.fromString(ping.getValue("assignmentID").jsonPrimitive.content), auth) ?: run {
                    pings += ping
                    200 to "{}"
                }
            }
            parts[0] == "trucks" && id != null && parts.getOrNull(2) == "end" && method == "POST" -> {
                val device = zonvikJson.parseToJsonElement(body).jsonObject["deviceID"]?.jsonPrimitive?.content
                if (liveTrucks[id]?.deviceID != device) 404 to message("No live truck for this device.")
                else { liveTrucks.remove(id); 200 to "{}" }
            }
            parts[0] == "sessions" && id != null -> {
                val session = sessions[id] ?: return 404 to message("No such session.")
                refusal(id, auth)?.let { return it }
                when {
                    method == "GET" && parts.size == 2 -> 200 to zonvikJson.encodeToString(session)
                    method == "PUT" && parts.size == 2 -> {
                        val update = zonvikJson.decodeFromString<TruckAssignment>(body).copy(id = id)
                        sessions[id] = update
                        if (!update.isActive) close(id)
                        200 to "{}"
                    }
                    method == "POST" && parts.getOrNull(2) == "end" -> {
                        sessions[id] = session.copy(isActive = false)
                        close(id)
                        200 to "{}"
                    }
                    else -> 404 to message("Not found.")
                }
            }
            else -> 404 to message("Not found.")
        }
    }

    private fun begin(assignment: TruckAssignment): Pair<Int, String> {
        val site = jobsites.firstOrNull { it.id == assignment.jobsiteID }
            ?: return 400 to message("Unknown jobsite.")
        if (!site.isActive) return 400 to message("${site.name} is not running today.")
        if (assignment.truck.truckNumber.isBlank()) return 400 to message("A truck number is required.")
        sessions[assignment.id] = assignment.copy(isActive = true)
        revokeTokens(assignment.id)
        val token = UUID.randomUUID().toString()
        tokens[token] = assignment.id
        return 200 to buildJsonObject { put("token", token) }.toString()
    }

    /** Null when [auth] is a live token of an active, unexpired session [id]; else the 401. */
    private fun refusal(id: UUID, auth: String?): Pair<Int, String>? {
        val session = sessions[id]
        return when {
            auth == null || tokens[auth] != id -> 401 to message("Missing or revoked JWT.")
            session == null || !session.isActive || Instant.now() >= session.validUntil ->
                401 to message("JWT refused: the session has ended.")
            else -> null
        }
    }

    private fun expireStale(): Pair<Int, String> {
        val now = Instant.now()
        sessions.values.filter { it.isActive && now >= it.validUntil }.forEach {
            sessions[it.id] = it.copy(isActive = false)
            close(it.id)
        }
        return 200 to "{}"
    }

    private fun close(id: UUID) {
        liveTrucks.remove(id)
        revokeTokens(id)
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }.toString()
}
