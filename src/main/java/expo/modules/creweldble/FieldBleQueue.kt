/*
 * Keeps a disk-backed record of Bluetooth beacon sightings for each receiver session and hands it
 * to FieldBleStore for storage, upload paging and presence bookkeeping. start checks a session
 * config and creates its record. record filters and throttles readings into that record while its
 * state is "scanning". pending rotates through an owner's sessions to build upload batches, and
 * acknowledge checks the server reply before the store marks rows done. The current session id,
 * the per-identity throttle times and the scan checkpoint live only in memory, so start must run
 * before record or the presence calls have any effect. On construction, every stored session not
 * already in a terminal state is forced to "stopped".
 */
package expo.modules.creweldble

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * capacity goes to the store as maxRows, and clock supplies the wall-clock milliseconds used for
 * session windows and presence timestamps.
 */
class FieldBleQueue(
    private val directory: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    capacity: Int = Int.MAX_VALUE
) {
    private val store: FieldBleStore
    // Gets the observation's wall time, and a non-null result is attached to the event as
    // "location".
    var locationForObservation: ((Long) -> JSONObject?)? = null
    // Stays set after stop, so state() reads the stored "stopped" value instead of falling back.
    var current: String? = null
        private set
    // Caches FieldBlePresenceStore.enabled for the current config, and the presence tick, begin
    // and close calls do nothing while it is false.
    private var activeShadow = false
    // Holds the monotonic time of the last stored reading per identity for the 15-second throttle,
    // and start clears it.
    private var lastStored = mutableMapOf<String, Long>()
    // Holds the session that pending returned last, so the next call moves on to the following
    // one.
    private var lastPending: String? = null
    // -1 means there is no checkpoint yet, so the next scan report is written.
    private var scanCheckpointMono = -1L
    private var scanCheckpointPhase = "unknown"
    private var scanCheckpointRadio = false

    init {
        check(directory.isDirectory || directory.mkdirs()) { "Ölçüm klasörü açılamadı." }
        store = FieldBleStore(directory, maxRows = capacity)
        // After a restart, interrupted sessions become "stopped" with terminalAck false, so
        // pending keeps offering them until that state is acknowledged.
        all().filter { it.getString("state") !in setOf("stopped", "error", "permission-denied") }
            .forEach { it.put("state", "stopped").put("terminalAck", false); save(it) }
    }

    private fun load(id: String) = store.load(id)
    private fun all() = store.all()
    private fun manifests(owner: String): List<JSONObject> {
        // Throws for a malformed owner before any storage is read.
        UUID.fromString(owner)
        return store.manifests(owner)
    }
    private fun save(value: JSONObject) = store.save(value)
    operator fun contains(id: String) = store.contains(id)

    fun configuration(): JSONObject? = current?.let { load(it).getJSONObject("config") }

    fun start(config: JSONObject) {
        val id = config.getString("id"); UUID.fromString(id)
        listOf("owner_id", "company_id", "site_id", "receiver_id").forEach { UUID.fromString(config.getString(it)) }
        val identities = config.stringList("identities")
        // Needs 1 to 5000 identities, each "moko:" or "kbeacon:" followed by 12 uppercase hex
        // digits, and one bad entry rejects the whole config.
        if (identities.isEmpty() || identities.size > 5_000 || identities.all { Regex("(?:moko|kbeacon):[0-9A-F]{12}").matches(it) }.not()) throw IllegalStateException("Cihaz izin listesi geçersiz.")
        val startsAt = Instant.parse(config.getString("starts_at")).toEpochMilli()
        val expiresAt = Instant.parse(config.getString("expires_at")).toEpochMilli()
        // The start may lie up to 30 s in the future, and the expiry must still be ahead.
        if (startsAt > clock() + 30_000 || expiresAt <= clock()) throw IllegalStateException("Alıcı oturumu geçersiz veya süresi doldu.")
        val maxMilliseconds = if (config.has("schedule_id")) 86_400_000L else 43_200_000L
        // A 13-hour window (46,800,000 ms) fails without schedule_id and passes with one, and a
        // zero or negative length always fails.
        if (expiresAt - startsAt !in 1..maxMilliseconds) throw IllegalStateException("Alıcı oturumu geçersiz veya süresi doldu.")
        // Session ids are never reused, even after a session has stopped.
        if (contains(id)) throw IllegalStateException("Yeni alıcı oturumu başlatın.")
        store.ensureCapacity()
        // Stops the previous session first, which also closes its presence epoch if it was
        // scanning.
        stop()
        // The config is re-parsed from its text, so later changes to the caller's object do not
        // reach the stored record.
        store.create(JSONObject().put("config", JSONObject(config.toString())).put("pending", JSONArray()).put("captured", 0).put("acknowledged", 0).put("ignored", 0).put("state", "ready").put("terminalAck", false))
        scanCheckpointMono = -1; scanCheckpointPhase = "unknown"; scanCheckpointRadio = false
        current = id
        activeShadow = FieldBlePresenceStore.enabled(config)
        lastStored.clear()
    }

    fun state() = current?.let { load(it).getString("state") } ?: "stopped"

    fun setState(state: String) {
        current?.let {
            val document = load(it)
            // Leaving "scanning" closes the open presence epoch, but only when presence is enabled
            // for this config.
            if (document.getString("state") == "scanning" && state != "scanning" && FieldBlePresenceStore.enabled(document.getJSONObject("config"))) store.closePresence(it)
            // Each state change clears terminalAck, so the new state needs its own
            // acknowledgement.
            document.put("state", state).put("terminalAck", false); save(document)
        }
    }

    fun pause(owner: String? = null) {
        // When a different owner is given, nothing changes, because stop(owner) makes the same
        // check and returns.
        if (owner != null && configuration()?.getString("owner_id") != owner) return stop(owner)
        current?.let { val document = load(it); document.put("pausedUntil", document.getJSONObject("config").getString("expires_at")); save(document) }
        stop(owner)
    }

    fun stop(owner: String? = null) {
        if (owner != null && configuration()?.getString("owner_id") != owner) return
        setState("stopped")
    }

    fun record(reading: FieldBleReading, observedAt: Long, monotonic: Long, rssi: Int, foreground: Boolean): Boolean {
        val id = current ?: return false
        val document = load(id); val config = document.getJSONObject("config")
        // Returns true only after the event is stored, and readings are dropped unless the session
        // is scanning and the identity is allow-listed.
        if (document.getString("state") != "scanning" || reading.identity !in config.stringList("identities")) return false
        val start = Instant.parse(config.getString("starts_at")).toEpochMilli()
        val end = Instant.parse(config.getString("expires_at")).toEpochMilli()
        // Keeps observedAt within [start, end) and drops everything once the wall clock reaches
        // the end.
        if (observedAt < start || observedAt >= end || clock() >= end) return false
        val previous = lastStored[reading.identity]
        // If the last store was at monotonic 100,000, a reading at 112,000 is dropped and one at
        // 115,000 is kept.
        if (previous != null && monotonic - previous < 15_000) return false
        // An RSSI outside -127..20 is stored as null, and a missing battery value is stored as
        // null too.
        val event = JSONObject().put("id", FieldBleEventID.make(reading.identity, observedAt)).put("identity", reading.identity)
            .put("observed_at", Instant.ofEpochMilli(observedAt).toString()).put("rssi", if (rssi in -127..20) rssi else JSONObject.NULL)
            .put("battery_mv", reading.batteryMv ?: JSONObject.NULL).put("phase", if (foreground) "foreground" else "background-or-inactive")
        locationForObservation?.invoke(observedAt)?.let { event.put("location", it) }
        store.append(id, event, config, observedAt, monotonic); lastStored[reading.identity] = monotonic; return true
    }

    fun pending(owner: String): JSONObject? {
        // Sessions with nothing queued and an acknowledged terminal state are skipped, and the
        // rest may return empty observations only to report their state.
        val active = manifests(owner).filterNot { it.getLong("queued") <= 0L && it.getBoolean("terminalAck") }
        if (active.isEmpty()) return null
        // With three sessions and lastPending at index 2, (2+1) mod 3 picks index 0, and an
        // unknown lastPending gives -1+1 = 0.
        val next = active[(active.indexOfFirst { it.getJSONObject("config").getString("id") == lastPending } + 1).mod(active.size)]
        val sessionId = next.getJSONObject("config").getString("id"); lastPending = sessionId
        return JSONObject().put("session_id", sessionId).put("state", next.getString("state")).put("observations", JSONArray(store.pendingRows(sessionId)))
    }

    fun tickPresence(monotonic: Long) {
        if (!activeShadow) return
        current?.let { id -> load(id).takeIf { it.getString("state") == "scanning" }?.let { store.tickPresence(it.getJSONObject("config"), clock(), monotonic) } }
    }

    fun beginPresenceCapture(monotonic: Long, wall: Long = clock()) {
        if (!activeShadow) return
        configuration()?.let { store.beginPresence(it, wall, monotonic) }
    }

    fun closePresenceEpoch(observedMono: Long? = null) {
        if (!activeShadow) return
        // Wall time is taken from clock only when a monotonic time is given, and otherwise both
        // are passed as null.
        current?.let { store.closePresence(it, observedMono?.let { clock() }, observedMono) }
    }

    fun observePresenceScan(monotonic: Long, phase: String = "", radio: Boolean = false, stopped: Boolean = false) {
        val nextPhase = phase.ifEmpty { scanCheckpointPhase }
        // With a checkpoint at 10,000 in the same phase, a call at 13,000 is skipped and one at
        // 15,000 is written, and a radio report is written unless the checkpoint already had
        // radio.
        if (!stopped && monotonic >= scanCheckpointMono && monotonic - scanCheckpointMono < 5_000 && nextPhase == scanCheckpointPhase && (!radio || scanCheckpointRadio)) return
        current?.let { session ->
            store.observePresenceScan(session, clock(), monotonic, nextPhase, radio, stopped)
            // A stop resets the checkpoint to -1, so the next report after it is always
            // considered.
            scanCheckpointMono = if (stopped) -1 else monotonic; scanCheckpointPhase = nextPhase; scanCheckpointRadio = radio
        }
    }

    fun calibratePresenceClock(owner: String, session: String, server: Long, sentWall: Long, sentMono: Long, wall: Long, mono: Long) =
        store.calibratePresenceClock(owner, session, server, sentWall, sentMono, wall, mono)

    fun pendingPresence(owner: String) = store.pendingPresence(owner)

    fun quarantineExpiredPresence(owner: String, session: String, serverDate: Long) =
        store.quarantineExpiredPresence(owner, session, serverDate)

    fun acknowledgePresence(owner: String, batch: JSONObject, response: JSONObject) =
        store.acknowledgePresence(owner, batch, response)

    fun telemetry(owner: String): JSONObject {
        val status = snapshot(owner)
        // Empty strings from the snapshot become JSON null.
        fun nullable(key: String) = status[key]?.takeIf { it.toString().isNotEmpty() } ?: JSONObject.NULL
        return JSONObject().put("id", FieldBleEventID.make("health:$owner", System.currentTimeMillis())).put("measured_at", Instant.now().toString())
            .put("storage_version", 2).put("scope", "owner-outbox").put("queued_count", status["queued"]).put("queued_bytes", status["queuedBytes"])
            .put("capacity_bytes", status["capacityBytes"]).put("oldest_pending_at", nullable("oldestPendingAt")).put("last_successful_upload_at", nullable("lastSuccessfulUploadAt"))
            .put("capture_overflow", status["captureOverflow"]).put("capture_gap_start", nullable("captureGapStart"))
            .put("capture_gap_end", nullable("captureGapEnd")).put("capture_gap_reason", nullable("captureGapReason"))
    }

    fun acknowledge(owner: String, batch: JSONObject, result: JSONObject) {
        val sessionId = batch.getString("session_id")
        val document = load(sessionId)
        // A batch for another owner's session is rejected before any rows change.
        if (document.getJSONObject("config").getString("owner_id") != owner) throw IllegalStateException("Bu kuyruk başka kullanıcıya ait.")
        val acceptedIds = result.stringList("accepted_ids")
        val ignoredIds = result.rows("ignored").map { it.getString("id") }
        // Parsing only checks that server_time is a valid instant.
        Instant.parse(result.getString("server_time"))
        // Accepted [a,b] with ignored [b] gives 2 distinct ids out of 3 and is rejected, and any
        // id not in the batch is rejected as well.
        if ((acceptedIds + ignoredIds).toSet().size != (acceptedIds + ignoredIds).size || !batch.rows("observations").map { it.getString("id") }.toSet().containsAll(acceptedIds + ignoredIds)) throw IllegalStateException("Sunucu onayı kayıtlarla eşleşmiyor.")
        store.acknowledge(owner, batch.getString("session_id"), acceptedIds, ignoredIds, result.getString("server_time"))
        // terminalAck is set only when the batch reported the stored state and that state is not
        // an active one.
        if (batch.getString("state") == document.getString("state") && document.getString("state") !in setOf("scanning", "ready", "bluetooth-off", "waiting-bluetooth")) document.put("terminalAck", true)
        save(document)
    }

    fun snapshot(owner: String): Map<String, Any?> {
        val visible = manifests(owner)
        // Prefers the current session among the owner's sessions and otherwise uses the newest.
        val value = visible.lastOrNull { it.getJSONObject("config").getString("id") == current } ?: visible.lastOrNull()
        return mapOf(
            "receiverId" to (value?.getJSONObject("config")?.optString("receiver_id") ?: ""),
            "scheduleId" to (value?.getJSONObject("config")?.optString("schedule_id") ?: ""),
            "pausedUntil" to (value?.optString("pausedUntil") ?: ""),
            "companyId" to (value?.getJSONObject("config")?.optString("company_id") ?: ""),
            "siteId" to (value?.getJSONObject("config")?.optString("site_id") ?: ""),
            "state" to (value?.getString("state") ?: "stopped"),
            "queued" to visible.sumOf { it.getInt("queued") },
            "captured" to (value?.getInt("captured") ?: 0),
            "acknowledged" to (value?.getInt("acknowledged") ?: 0),
            "ignored" to (value?.getInt("ignored") ?: 0),
            "expiresAt" to (value?.getJSONObject("config")?.getString("expires_at") ?: "")
        ) + store.telemetry(owner) + store.presenceDiagnostics(owner)
    }
}

fun JSONObject.stringList(key: String): List<String> {
  val values = getJSONArray(key); return (0 until values.length()).map(values::getString)
}

fun JSONObject.rows(key: String): List<JSONObject> {
  val values = getJSONArray(key); return (0 until values.length()).map(values::getJSONObject)
}

fun JSONObject.toNativeMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
  // Recursively turns JSON values into plain maps, lists and nulls.
  fun convert(value: Any?): Any? = when (value) {
    // JSON null becomes Kotlin null, and nested objects and arrays are converted in the same way.
    JSONObject.NULL -> null
    is JSONObject -> value.toNativeMap()
    is JSONArray -> (0 until value.length()).map { index -> convert(value.get(index)) }
    else -> value
  }
  convert(get(key))
}
