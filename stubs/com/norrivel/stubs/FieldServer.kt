// A small working replacement for the field API server and the call-decline endpoint, which
// cannot be had here. It listens on 127.0.0.1, holds a work plan that its caller gives it (manual
// receiver sessions with their upload tokens, automation enrollments with their shifts), answers
// the app's requests from that plan, its clock and the request, and keeps what it receives.
// Tests and the start run it in-process; `main` runs it by itself.
package com.norrivel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class FieldServer(plan: JSONObject, port: Int = 0) : AutoCloseable {
  private val sessions = linkedMapOf<String, JSONObject>()
  private val enrollments = linkedMapOf<String, JSONObject>()
  private val kept = linkedMapOf<String, MutableList<JSONObject>>()
  private val closed = mutableSetOf<String>()
  private val ended = mutableSetOf<String>()
  private val requests = mutableSetOf<String>()
  private val presenceIds = mutableSetOf<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val origin: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    plan.optJSONArray("sessions")?.let { for (i in 0 until it.length()) it.getJSONObject(i).let { s -> sessions[s.getString("id")] = s } }
    plan.optJSONArray("enrollments")?.let { for (i in 0 until it.length()) it.getJSONObject(i).let { e -> enrollments[e.getString("id")] = e } }
    server.createContext("/api/v1/") { exchange -> synchronized(this) { serve(exchange) } }
    server.start()
  }

  /** What the server has kept: observations, telemetry, locations, presence, polls or declines. */
  @Synchronized fun received(kind: String): List<JSONObject> = kept[kind].orEmpty().toList()

  /** The session as the server holds it, with its upload token. */
  @Synchronized fun session(id: String): JSONObject? = sessions[id]

  /** Ends a session on the server: its next upload is answered with stop_capture. */
  @Synchronized fun end(session: String) { ended += session }

  /** Closes a session on the server: its uploads are refused with 403. */
  @Synchronized fun closeSession(session: String) { closed += session }

  override fun close() = server.stop(0)

  private fun keep(kind: String, value: JSONObject) { kept.getOrPut(kind) { mutableListOf() } += value }

  private fun now() = System.currentTimeMillis()

  private fun time(value: JSONObject, key: String) = Instant.parse(value.getString(key)).toEpochMilli()

  private fun serve(exchange: HttpExchange) {
    val (status, body) = try {
      val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
      val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
      when (val path = exchange.requestURI.path.removePrefix("/api/v1/")) {
        "ble-background-observations" -> observations(request, authorization, located = false)
        "ble-background-located-observations" -> observations(request, authorization, located = true)
        "ble-background-presence", "ble-background-presence-observed", "ble-background-presence-anchored" -> {
          if (path.endsWith("-observed")) exchange.responseHeaders.set("X-Norrivel-Ble-Scan", "1")
          if (path != "ble-background-presence") exchange.responseHeaders.set("X-Norrivel-Ble-Anchor", "1")
          presence(request, authorization)
        }
        "ble-automation-poll" -> poll(request, authorization)
        "mobile-call-decline" -> { keep("declines", request); 200 to JSONObject() }
        else -> 404 to JSONObject().put("code", "NOT_FOUND")
      }
    } catch (error: Exception) {
      400 to JSONObject().put("code", "BAD_REQUEST").put("message", error.toString())
    }
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun authorizedSession(request: JSONObject, authorization: String): Pair<Int, JSONObject?> {
    val session = sessions[request.getString("session_id")]
    if (session == null || authorization != "BLE ${session.getString("token")}") return 401 to null
    if (session.getString("id") in closed) return 403 to null
    return 200 to session
  }

  private fun observations(request: JSONObject, authorization: String, located: Boolean): Pair<Int, JSONObject> {
    val (status, session) = authorizedSession(request, authorization)
    if (session == null) return status to JSONObject().put("code", if (status == 403) "SESSION_CLOSED" else "UNAUTHORIZED")
    val known = received("observations").map { it.getString("id") }.toMutableSet()
    val accepted = JSONArray()
    val ignored = JSONArray()
    val rows = request.getJSONArray("observations")
    for (index in 0 until rows.length()) {
      val row = rows.getJSONObject(index)
      val at = time(row, "observed_at")
      val reason = when {
        !known.add(row.getString("id")) -> "duplicate"
        at < time(session, "starts_at") || at >= time(session, "expires_at") -> "outside-session"
        else -> null
      }
      if (reason != null) { ignored.put(JSONObject().put("id", row.getString("id")).put("reason", reason)); continue }
      keep("observations", JSONObject(row.toString()).put("session_id", session.getString("id")))
      row.optJSONObject("location")?.let { keep("locations", it) }
      accepted.put(row.getString("id"))
    }
    request.optJSONObject("telemetry")?.let { keep("telemetry", it) }
    request.optJSONObject("location")?.let { keep("locations", it) }
    val answer = JSONObject().put("accepted_ids", accepted).put("ignored", ignored)
      .put("server_time", Instant.ofEpochMilli(now()).toString())
    if (located) answer.put("location_version", 1)
    if (session.getString("id") in ended) answer.put("stop_capture", true)
    return 200 to answer
  }

  private fun presence(request: JSONObject, authorization: String): Pair<Int, JSONObject> {
    val (status, session) = authorizedSession(request, authorization)
    if (session == null) return status to JSONObject().put("code", if (status == 403) "SESSION_CLOSED" else "UNAUTHORIZED")
    // Presence is delivered up to seven days after the session's end.
    if (now() > time(session, "expires_at") + 7L * 86_400_000) return 403 to JSONObject().put("code", "DELIVERY_WINDOW_CLOSED")
    val needs = mapOf(
      "health" to listOf("state", "measured_at_ms"),
      "block" to listOf("sequence", "block_start_ms", "from_offset_ms", "to_offset_ms", "tags"),
      "event" to listOf("event_type", "identity", "occurred_at_ms"),
    )
    val accepted = JSONArray()
    val replayed = JSONArray()
    val rejected = JSONArray()
    val items = request.getJSONArray("items")
    for (index in 0 until items.length()) {
      val item = items.getJSONObject(index)
      val id = item.getString("id")
      val fields = needs[item.optString("kind")]
      when {
        fields == null || item.optInt("version") != 2 || !item.has("source") || fields.any { !item.has(it) } ->
          rejected.put(JSONObject().put("id", id).put("reason", "invalid-item"))
        !presenceIds.add(id) -> replayed.put(id)
        else -> { keep("presence", JSONObject(item.toString()).put("session_id", session.getString("id"))); accepted.put(id) }
      }
    }
    return 200 to JSONObject().put("version", 2).put("accepted_ids", accepted).put("replayed_ids", replayed)
      .put("rejected", rejected).put("server_time", Instant.ofEpochMilli(now()).toString())
  }

  private fun poll(request: JSONObject, authorization: String): Pair<Int, JSONObject> {
    keep("polls", request)
    val enrollment = enrollments[request.getString("enrollment_id")]
    if (enrollment == null || enrollment.optBoolean("revoked") || authorization != "BLE-AUTO ${enrollment.getString("token")}") {
      return 403 to JSONObject().put("code", "ACCESS_DENIED")
    }
    if (request.optBoolean("revoke")) {
      enrollment.put("revoked", true)
      return 200 to JSONObject().put("action", "revoked")
    }
    val answer = JSONObject().put("location_policy", enrollment.opt("location_policy") ?: JSONObject.NULL)
    val requestId = request.getString("request_id")
    val shifts = enrollment.getJSONArray("shifts").let { list -> (0 until list.length()).map(list::getJSONObject) }
    val shift = shifts.firstOrNull { now() >= time(it, "starts_at") && now() < time(it, "expires_at") }
    // A request id already answered with a session is stale: the client asks again with a new one.
    if (requestId in requests) return 200 to answer.put("action", "retry")
    if (shift == null) {
      val next = shifts.filter { time(it, "starts_at") > now() }.minByOrNull { time(it, "starts_at") }
      return 200 to answer.put("action", "wait").put("next_start", next?.getString("starts_at") ?: JSONObject.NULL)
    }
    val current = request.opt("current_session_id").takeIf { it is String }
    if (current != null && current == shift.optString("session_id")) return 200 to answer.put("action", "keep")
    val session = JSONObject(shift.toString()).apply { remove("session_id") }
      .put("id", requestId).put("owner_id", enrollment.getString("owner_id"))
      .put("company_id", enrollment.getString("company_id")).put("site_id", enrollment.getString("site_id"))
    requests += requestId
    shift.put("session_id", requestId)
    sessions[requestId] = JSONObject(session.toString()).put("token", request.getString("upload_token"))
    return 200 to answer.put("action", "start").put("session", session)
  }
}

/** Runs the replacement by itself: `FieldServer <plan.json> [port]`. */
fun main(args: Array<String>) {
  val server = FieldServer(JSONObject(File(args[0]).readText()), args.getOrNull(1)?.toInt() ?: 0)
  println("Field API replacement listening on ${server.origin}")
}
