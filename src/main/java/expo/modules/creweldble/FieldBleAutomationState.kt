/*
 * Keeps one active session plus a queue of pending revocations, saved as a version-2 record.
 * retire moves the active session into the queue under a fresh request id. next picks a due entry,
 * prepare sets its backoff before sending, and finish either drops the entry on a final answer or
 * re-queues it at the tail.
 */
package expo.modules.creweldble

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class FieldBleAutomationState(record: JSONObject? = null) {
  var active: JSONObject? = null
  private val pending = mutableListOf<JSONObject>()

  init {
    // Any other record, or a null one, is taken as the active session itself.
    if (record != null && record.optInt("version") == 2) {
      check(record.has("active") && (record.isNull("active") || record.optJSONObject("active") != null))
      active = record.optJSONObject("active")
      val revocations = record.getJSONArray("revocations")
      for (index in 0 until revocations.length()) {
        val item = revocations.getJSONObject(index)
        validate(item)
        // A request id that is not a UUID throws, which rejects the whole record.
        UUID.fromString(item.getString("request_id"))
        pending.add(item)
      }
    } else {
      active = record
    }
    active?.let { validate(it) }
  }

  /**
   * Returns null when there is neither a session nor a revocation to persist.
   */
  fun record(): JSONObject? =
    if (active == null && pending.isEmpty()) null
    else JSONObject().put("version", 2).put("active", active ?: JSONObject.NULL)
      .put("revocations", JSONArray(pending))

  operator fun contains(id: String): Boolean = pending.any { it.getString("id") == id }

  fun retire() {
    active?.let { session ->
      validate(session)
      // The id check keeps a second retire of the same session from queueing a duplicate
      // revocation.
      if (!contains(session.getString("id"))) {
        pending.add(
          JSONObject().put("id", session.getString("id"))
            .put("api", session.getString("api"))
            .put("token", session.getString("token"))
            .put("request_id", UUID.randomUUID().toString())
            .put("attempts", 0)
            .put("retry_at", 0)
        )
      }
    }
    active = null
  }

  /**
   * An entry is due once retry_at has passed, or when retry_at lies more than five minutes ahead,
   * which covers a clock moved backwards. A copy is returned, so callers cannot change the queue.
   */
  fun next(now: Long): JSONObject? = pending.firstOrNull {
    it.optLong("retry_at") <= now || it.optLong("retry_at") > now + 300_000L
  }?.let { JSONObject(it.toString()) }

  fun prepare(request: String, now: Long) {
    pending.firstOrNull { it.getString("request_id") == request }?.let { item ->
      val failures = minOf(4, maxOf(0, item.optInt("attempts")))
      item.put("attempts", failures + 1).put(
        "retry_at",
        now + minOf(300_000L, (1L shl failures) * 30_000L)
      )
    }
  }

  fun finish(request: String, status: Int?, body: JSONObject?) {
    val index = pending.indexOfFirst { it.getString("request_id") == request }
    if (index < 0) return
    val old = pending.removeAt(index)
    // Only a confirmed revocation or an access denial drops the entry; anything else is re-queued.
    val finished = status == 200 &&
      body?.optString("action") == "revoked" ||
      status == 403 &&
      body?.optString("code") == "ACCESS_DENIED"
    // A re-queued entry goes to the tail, so other entries come first in next.
    if (!finished) pending.add(old)
  }

  /**
   * A malformed id, or a token that is not 64 lowercase hex characters, throws.
   */
  private fun validate(value: JSONObject) {
    UUID.fromString(value.getString("id"))
    check(Regex("[a-f0-9]{64}").matches(value.getString("token")))
    FieldBleHttp.endpoint(value.getString("api"))
  }
}
