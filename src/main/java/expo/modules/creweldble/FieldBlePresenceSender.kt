/*
 * Uploads queued presence batches for the current owner scope to an endpoint read from stored
 * secrets, one request at a time. pump builds the request, arms a 10-second watchdog on the main
 * handler and sends on a single background thread. The outcome is posted back to the handler,
 * which acknowledges the batch, calibrates the clock or schedules a per-session backoff. A
 * generation counter, bumped by disconnect, by each new request and by the watchdog, lets late
 * callbacks see that they are stale and do nothing.
 */
package expo.modules.creweldble

import android.os.Handler
import android.os.SystemClock
import java.net.HttpURLConnection
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.math.min

internal class FieldBlePresenceSender(
  private val queue: FieldBleQueue,
  private val secrets: FieldBleSecrets,
  private val main: Handler,
  private val owner: () -> String?,
) {
  private var connection: HttpURLConnection? = null
  private var generation = 0L
  /**
   * Per-session attempt count, paired with the elapsed-realtime instant before which that session
   * is not retried.
   */
  private val retries = mutableMapOf<String, Pair<Int, Long>>()
  private var nextAttempt = 0L
  private val network = Executors.newSingleThreadExecutor()

  fun disconnect() {
    // Bumping generation makes any in-flight result or pending watchdog ignore itself.
    generation += 1
    connection?.disconnect()
    connection = null
    retries.clear()
    nextAttempt = 0
  }

  private fun retry(session: String) {
    val attempt = min((retries[session]?.first ?: 0) + 1, 6)
    // The delay doubles from 10 s: attempt 1 gives 5000 shl 1 = 10000 ms, attempt 5 gives 160000
    // ms, and attempt 6 (the cap) gives 320000 ms, clipped to 300000 ms.
    retries[session] = attempt to (SystemClock.elapsedRealtime() + min(300_000L, 5_000L shl attempt))
  }

  fun pump() {
    val scope = owner() ?: return
    val elapsedNow = SystemClock.elapsedRealtime()
    if (connection != null || elapsedNow < nextAttempt) return
    // This is set before the queue is checked, so even an empty queue limits pumping to once per 5
    // seconds.
    nextAttempt = elapsedNow + 5_000
    val body = queue.pendingPresence(scope) ?: return
    val session = body.getString("session_id")
    if ((retries[session]?.second ?: 0L) > elapsedNow) return
    val scanEvidence = body.rows("items").any { it.has("scan_evidence") }
    val anchorEvidence = body.rows("items").any { it.opt("epoch_start") == true }
    val next = try {
      val secret = secrets.read(scope, session)
      val endpoint = secret.getString("endpoint")
      check(endpoint.endsWith("/api/v1/ble-background-observations"))
      // Scan evidence takes precedence over anchor evidence when a batch carries both.
      val suffix = if (scanEvidence) "ble-background-presence-observed" else if (anchorEvidence) "ble-background-presence-anchored" else "ble-background-presence"
      val url = endpoint.removeSuffix("ble-background-observations") + suffix
      val token = secret.getString("token")
      FieldBleHttp.connection(url, token, body)
    } catch (_: Exception) {
      retry(session)
      return
    }
    connection = next
    generation += 1
    val observed = generation
    // Abort the request and schedule a retry if it has not finished within 10 seconds.
    val watchdog = Runnable {
      if (generation != observed) return@Runnable
      generation += 1
      next.disconnect()
      connection = null
      retry(session)
    }
    main.postDelayed(watchdog, 10_000)
    network.execute {
      val sentAt = System.currentTimeMillis()
      val sentElapsedAt = SystemClock.elapsedRealtime()
      val result = runCatching {
        val response = FieldBleHttp.send(next, body)
        check(!scanEvidence || next.getHeaderField("X-Norrivel-Ble-Scan") == "1") { "Tarama kanıtı için uyumlu sunucu bekleniyor." }
        check(!anchorEvidence || next.getHeaderField("X-Norrivel-Ble-Anchor") == "1") { "Tarama başlangıcı için uyumlu sunucu bekleniyor." }
        Triple(response, next.date, System.currentTimeMillis() to SystemClock.elapsedRealtime())
      }
      next.disconnect()
      main.post {
        main.removeCallbacks(watchdog)
        if (generation != observed) return@post
        connection = null
        // If the owner changed in the meantime, the result is dropped and no retry is scheduled.
        if (owner() == scope) result.onSuccess { (response, responseDate, exchange) ->
          runCatching {
            // A 403 that the queue accepts as expired quarantines the batch and counts as success,
            // which clears the backoff.
            if (response.status == 403 && queue.quarantineExpiredPresence(scope, session, responseDate)) {
              return@runCatching
            }
            check(response.status == 200)
            val data = checkNotNull(response.body)
            queue.acknowledgePresence(scope, body, data)
            queue.calibratePresenceClock(
              scope,
              session,
              Instant.parse(data.getString("server_time")).toEpochMilli(),
              sentAt,
              sentElapsedAt,
              exchange.first,
              exchange.second,
            )
            // This runs after acknowledgement and calibration, so a reply that accepted, replayed
            // and rejected nothing still triggers a retry.
            check(data.stringList("accepted_ids").isNotEmpty() || data.stringList("replayed_ids").isNotEmpty() || data.rows("rejected").isNotEmpty())
          }.onSuccess { retries.remove(session) }
            .onFailure { retry(session) }
        }.onFailure { retry(session) }
      }
    }
  }
}
