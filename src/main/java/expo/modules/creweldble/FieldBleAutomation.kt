/*
 * Runs a background receiver that polls a control endpoint built from the stored configuration's
 * API address and acts on its keep, wait, retry or start reply by stopping capture or starting an
 * automatic session through the runtime. The active configuration lives inside an automation state
 * that FieldBleSecrets saves after each change. A separate preferences file marks retired
 * configuration ids and holds a flag that forces retirement on the next load. Requests run on one
 * background thread and their results are posted back to the main looper. A second loop persists
 * each prepared revocation before sending it and records the reply afterward.
 */
package expo.modules.creweldble

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Fields are read and written without locks, and network results are applied on the main looper,
 * so the public methods share that ordering only when called from the main thread.
 */
internal class FieldBleAutomation(
    private val context: Context,
    private val runtime: FieldBleRuntime,
) {
    private val secrets = FieldBleSecrets(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread sends poll and revocation requests one at a time, in the order they are
     * submitted.
     */
    private val network = Executors.newSingleThreadExecutor()
    private var state = FieldBleAutomationState()
    /**
     * Holds one boolean per retired configuration id plus the retire-on-load flag; each write here
     * uses commit, so the write is finished before the next step runs.
     */
    private val retirements = context.getSharedPreferences("norrivel.ble.retired", Context.MODE_PRIVATE)
    /**
     * Replaced on every switch, origin move or disconnect; a poll reply is applied only if the
     * generation captured when it was sent still matches.
     */
    private var generation = UUID.randomUUID()
    /**
     * save checks this flag, so a state that has not been read yet can never overwrite what is
     * stored.
     */
    private var loaded = false
    private var flight = false
    /**
     * An elapsedRealtime deadline for the next poll; 0 means poll at the next tick.
     */
    private var nextAttempt = 0L
    private var revokeFlight = false
    private var nextRevocation = 0L
    /**
     * Delegates to state.active, so replacing the state object also replaces the configuration.
     */
    private var config: JSONObject?
        get() = state.active
        set(value) {
            state.active = value
        }
    var status = "disabled"; private set
    var error = ""; private set

    init {
        // If the read fails, loaded stays false, which keeps enabled false and makes save throw
        // until a later loadState succeeds.
        if (runCatching { loadState() }.isFailure) {
            error = "Otomatik alıcı yetkisi okunamadı; mevcut kayıt korunuyor."
        }
    }

    /**
     * Reads false while the retire-on-load flag is set, even before loadState has acted on it; a
     * configuration without an enabled key counts as enabled.
     */
    val enabled: Boolean
        get() = loaded && !retirements.getBoolean("retire-on-load", false) &&
            config?.optBoolean("enabled", true) == true

    private fun save() {
        check(loaded)
        secrets.saveAutomationState(state)
    }

    /**
     * Reads storage only on the first call, but every call checks for retirement; the flag is
     * cleared last, so a failure partway leaves it set and the retirement repeats on the next
     * load.
     */
    private fun loadState() {
        if (!loaded) {
            state = secrets.readAutomationState()
            loaded = true
        }
        val id = config?.getString("id")
        val transferred = id?.let { retirements.getBoolean(it, false) || it in state }
        if (retirements.getBoolean("retire-on-load", false) || transferred == true) {
            id?.let { check(retirements.edit().putBoolean(it, true).commit()) }
            state.retire()
            save()
            check(retirements.edit().putBoolean("retire-on-load", false).commit())
        }
    }

    fun snapshot(owner: String): Map<String, Any?> {
        // Another owner only learns that nothing is enabled; pausedUntil is an empty string when
        // no pause is stored.
        val c = config?.takeIf { it.optString("owner_id") == owner } ?: return mapOf("enabled" to false)
        return mapOf(
            "enabled" to enabled,
            "id" to c.getString("id"),
            "companyId" to c.getString("company_id"),
            "siteId" to c.getString("site_id"),
            "status" to status,
            "error" to error,
            "pausedUntil" to c.optString("paused_until"),
        )
    }

    fun matches(owner: String, company: String, site: String): Boolean {
        val c = config ?: return false
        return c.optString("owner_id") == owner &&
            c.optString("company_id") == company &&
            c.optString("site_id") == site
    }

    /**
     * A null owner never matches, because optString returns a String; the policy's own company and
     * site must match as well.
     */
    fun locationPolicy(owner: String?, company: String, site: String): JSONObject? {
        val policy = config
            ?.takeIf { it.optString("owner_id") == owner }
            ?.optJSONObject("location_policy")
        return policy?.takeIf {
            it.optString("company_id") == company && it.optString("site_id") == site
        }
    }

    // Moves the stored configuration to a new API origin; the previous one is
    // kept if saving fails.
    fun migrateOrigin(owner: String, company: String, site: String, api: String): Boolean {
        loadState()
        val previous = config ?: return false
        // A null result leaves the configuration and generation untouched.
        val rebased = FieldBleHttp.migrateOrigin(previous, owner, company, site, api)
            ?: return false
        config = rebased
        try {
            save()
        } catch (error: Exception) {
            // Puts the previous configuration back in memory so memory keeps matching storage,
            // then rethrows.
            config = previous
            throw error
        }
        // A new generation makes any in-flight poll for the old origin be ignored, and a zero
        // deadline lets the next tick poll right away.
        generation = UUID.randomUUID()
        flight = false
        nextAttempt = 0L
        return true
    }

    fun restore(): Boolean {
        loadState()
        // Points the runtime at the stored scope and reports waiting; a disabled or missing
        // configuration changes nothing.
        val c = config?.takeIf { enabled } ?: return false
        runtime.restoreScope(
            c.getString("owner_id"),
            c.getString("company_id"),
            c.getString("site_id"),
            c.getString("api"),
        )
        status = "waiting"
        return true
    }

    fun arm(value: JSONObject, resume: Boolean) {
        loadState()
        // An id already retired, whether listed in the state or marked in preferences, can never
        // be armed again.
        if (value.getString("id") in state || retirements.getBoolean(value.getString("id"), false)) {
            error("Bu alıcı yetkisi iptal edildi; yeni alıcı yetkisi oluşturun.")
        }
        listOf("id", "owner_id", "company_id", "site_id", "installation_id").forEach {
            // UUID.fromString throws on a malformed value, so arming stops before anything is
            // stored.
            UUID.fromString(value.getString(it))
        }
        // The token must be exactly 64 lowercase hex characters.
        check(value.getString("token").matches(Regex("[a-f0-9]{64}")))
        // Only the checks of this call matter; the endpoint it returns is not used here.
        FieldBleHttp.endpoint(value.getString("api"))
        val sameChannel = config?.optString("id") == value.getString("id")
        if (!sameChannel) {
            if (config != null) {
                // Switching to a different id first retires the old configuration: disconnect sets
                // the flag and the following loadState carries out the retirement.
                disconnect()
                loadState()
            }
            generation = UUID.randomUUID()
            flight = false
            runtime.stopCaptureOnly()
        }
        // For the same id without resume, the stored configuration is kept, including its pause
        // and any pending request; otherwise a copy of value is stored, so later edits to value do
        // not reach it.
        config = if (sameChannel && !resume) config else JSONObject(value.toString())
        if (resume) {
            config!!.remove("paused_until")
            config!!.put("enabled", true)
        }
        save()
        restore()
        nextAttempt = 0L
        error = ""
        runtime.ensureAutomationService()
        // Forces an immediate poll unless one is already in flight.
        tick(true)
    }

    fun resume(owner: String) {
        // Passes the stored configuration itself, so arm sees the same id and only clears the
        // pause and re-enables it.
        config?.takeIf { it.getString("owner_id") == owner }?.let { arm(it, true) }
    }

    fun disconnect() {
        // The flag is written first, so if the state cannot be read now, enabled is already false
        // and retirement happens on the next successful load.
        retirements.edit().putBoolean("retire-on-load", true).commit()
        generation = UUID.randomUUID()
        flight = false
        status = "disabled"
        runtime.stopCaptureOnly()
        try {
            loadState()
        } catch (error: Exception) {
            // Retires only in memory; nothing is saved, because the state was not loaded.
            runCatching { state.retire() }
            this.error = "İptal kaydı bekleniyor; eski yetki yeniden başlatılmayacak."
        }
        drainRevocations()
    }

    fun pause(owner: String?) {
        val c = config ?: return
        // A null owner pauses the configuration whatever its owner.
        if (owner != null && c.getString("owner_id") != owner) return
        // Pause only until the current queue configuration expires.
        val until = runtime.queue.configuration()?.optString("expires_at").orEmpty()
        // Without an expiry from the queue configuration, no pause is recorded.
        if (until.isBlank()) return
        c.put("paused_until", until)
        save()
        status = "paused"
    }

    /**
     * For example, an endpoint ending in /ble-background-observations becomes one ending in
     * /ble-automation-poll; an endpoint without that segment is used as it is.
     */
    private fun controlEndpoint(c: JSONObject): String =
        FieldBleHttp.endpoint(c.getString("api")).replace(
            "/ble-background-observations",
            "/ble-automation-poll",
        )

    fun tick(force: Boolean = false) {
        try {
            loadState()
        } catch (error: Exception) {
            this.error = "Otomatik alıcı yetkisi okunamadı; mevcut kayıt korunuyor."
            return
        }
        drainRevocations()
        val c = config?.takeIf { enabled } ?: return
        // force skips the waiting deadline but never starts a second request while one is in
        // flight.
        if (flight || !(force || SystemClock.elapsedRealtime() >= nextAttempt)) return
        // A missing or unparsable pause gives 0, which counts as not paused.
        val pauseTime = runCatching {
            Instant.parse(c.optString("paused_until")).toEpochMilli()
        }.getOrDefault(0L)
        if (pauseTime > System.currentTimeMillis()) {
            status = "paused"
            return
        }
        c.remove("paused_until")
        // The request id and upload token are created once and saved before sending, so failed
        // polls resend the same pair until clearRequest removes it.
        if (!c.has("request_id")) {
            c.put("request_id", UUID.randomUUID().toString())
            c.put(
                "upload_token",
                ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") {
                    "%02x".format(it.toInt() and 255)
                },
            )
            save()
        }
        val body = JSONObject()
            .put("enrollment_id", c.getString("id"))
            .put("request_id", c.getString("request_id"))
            .put("upload_token", c.getString("upload_token"))
            .put("kbeacon_version", 1)
            .put("current_session_id", runtime.queue.current.takeIf { runtime.wanted } ?: JSONObject.NULL)
        val requestGeneration = generation
        // A copy of the scope at send time is used to check a start reply even if the
        // configuration changes meanwhile.
        val scope = JSONObject(c.toString())
        val endpoint = controlEndpoint(c)
        val connection = FieldBleHttp.connection(endpoint, c.getString("token"), body)
        // setRequestProperty replaces any Authorization value the connection already carries.
        connection.setRequestProperty("Authorization", "BLE-AUTO ${c.getString("token")}")
        flight = true
        network.execute {
            val result = runCatching {
                FieldBleHttp.send(connection, body)
            }
            connection.disconnect()
            main.post {
                if (requestGeneration != generation) return@post
                // Default 30-second spacing; wait and retry replace it below.
                nextAttempt = SystemClock.elapsedRealtime() + 30_000
                try {
                    val response = result.getOrThrow()
                    // Disables and saves first; the error call then throws into the catch below,
                    // which stores the message as the status error.
                    if (response.status == 403) {
                        config?.put("enabled", false)
                        save()
                        runtime.stopCaptureOnly()
                        status = "denied"
                        error("Otomatik alıcı yetkisi sona erdi. Erişimi kontrol edin.")
                    }
                    if (response.status != 200) {
                        error("Mesai sunucusu bağlantısı bekleniyor (${response.status}).")
                    }
                    val value = response.body ?: error("Mesai yanıtı geçersiz.")
                    // Replaced on every accepted reply; JSONObject.NULL makes locationPolicy
                    // return null. Each accepted action saves it through clearRequest.
                    config?.put("location_policy", value.optJSONObject("location_policy") ?: JSONObject.NULL)
                    when (value.getString("action")) {
                        "keep" -> {
                            clearRequest()
                            status = "scanning"
                        }
                        "wait" -> {
                            runtime.stopCaptureOnly()
                            clearRequest()
                            status = "waiting"
                            // Example: a next_start 10 minutes ahead gives 600000, capped to
                            // 300000; a past time is raised to 1000; an unparsable one falls back
                            // to 300000.
                            val delay = runCatching {
                                Instant.parse(value.getString("next_start")).toEpochMilli() -
                                    System.currentTimeMillis()
                            }.getOrDefault(300_000L)
                            nextAttempt = SystemClock.elapsedRealtime() +
                                minOf(300_000L, maxOf(1_000L, delay))
                        }
                        "retry" -> {
                            clearRequest()
                            nextAttempt = 0L
                        }
                        "start" -> {
                            val session = value.getJSONObject("session")
                            // Only start a session whose scope and id match the
                            // pending request.
                            if (
                                listOf("owner_id", "company_id", "site_id").any {
                                    session.getString(it) != scope.getString(it)
                                } ||
                                session.getString("id") != scope.getString("request_id")
                            ) {
                                error("Yeni vardiya kapsamı doğrulanamadı.")
                            }
                            // A session already in the queue is not started again.
                            if (session.getString("id") !in runtime.queue) {
                                runtime.startAutomatic(session, scope.getString("upload_token"))
                            }
                            clearRequest()
                            status = "scanning"
                        }
                        else -> error("Mesai yanıtı geçersiz.")
                    }
                    error = ""
                } catch (error: Exception) {
                    this.error = error.message ?: "Otomatik alıcı bağlantısı bekleniyor."
                } finally {
                    flight = false
                    runtime.updateService()
                }
            }
        }
    }

    /**
     * Sends at most one pending revocation at a time, spaced at least 30 seconds apart, and only
     * after the state has been loaded.
     */
    private fun drainRevocations() {
        if (!loaded || revokeFlight || SystemClock.elapsedRealtime() < nextRevocation) return
        val pending = state.next(System.currentTimeMillis()) ?: return
        val requestId = pending.getString("request_id")
        // A deep copy of the record, used to roll back if saving the prepared revocation fails.
        val previous = state.record()?.let { JSONObject(it.toString()) }
        // Persist the prepared revocation before sending it.
        state.prepare(requestId, System.currentTimeMillis())
        try {
            save()
        } catch (error: Exception) {
            // Rolling back replaces the whole state, and with it the active configuration.
            state = FieldBleAutomationState(previous)
            this.error = "İptal kaydı güvenli depoya yazılamadı; tekrar denenecek."
            return
        }
        val body = JSONObject()
            .put("enrollment_id", pending.getString("id"))
            .put("request_id", requestId)
            .put("upload_token", "0".repeat(64))
            .put("revoke", true)
        nextRevocation = SystemClock.elapsedRealtime() + 30_000
        revokeFlight = true
        network.execute {
            val result = runCatching {
                val connection = FieldBleHttp.connection(
                    controlEndpoint(pending),
                    pending.getString("token"),
                    body,
                )
                connection.setRequestProperty("Authorization", "BLE-AUTO ${pending.getString("token")}")
                try {
                    FieldBleHttp.send(connection, body, true)
                } finally {
                    connection.disconnect()
                }
            }
            main.post {
                // No generation check here: the outcome is recorded for its request id even if the
                // configuration changed while the request was out.
                revokeFlight = false
                val latest = state.record()?.let { JSONObject(it.toString()) }
                val response = result.getOrNull()
                // A failed send passes a null status and body to finish.
                state.finish(requestId, response?.status, response?.body)
                try {
                    save()
                } catch (error: Exception) {
                    // Returns to the record read before finish, so the same request can be sent
                    // again later.
                    state = FieldBleAutomationState(latest)
                    this.error = "İptal yanıtı kaydedilemedi; aynı istek tekrar denenecek."
                }
            }
        }
    }

    /**
     * The next poll creates a fresh request id and upload token.
     */
    private fun clearRequest() {
        config?.remove("request_id")
        config?.remove("upload_token")
        save()
    }
}
