/*
 * Keeps BLE capture sessions and their not-yet-uploaded observation rows in one SQLite outbox
 * inside `directory`, with store-wide byte and row limits. The constructor sets up the database,
 * imports any per-session JSON files found beside it, and closes presence epochs left open by an
 * earlier run. `append` stores a raw row and, when the session config enables presence, also
 * records it in `FieldBlePresenceStore` in the same transaction. Uploads read rows through
 * `pendingRows` and clear them through `acknowledge`, which moves counts from `queued` to
 * `acknowledged` or `ignored`. `list` and `telemetry` rebuild manifest JSON from the session
 * counter columns.
 */
package expo.modules.creweldble

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both limits are checked against sums over every session, so they bound the whole store rather
 * than one session; by default that is 512 MiB and no practical row limit.
 */
internal class FieldBleStore(
  private val directory: File,
  private val capacityBytes: Long = 512L * 1024 * 1024,
  private val maxRows: Int = Int.MAX_VALUE
) {
  private val db = SQLiteDatabase.openOrCreateDatabase(File(directory, "outbox-v2.sqlite"), null)
  /**
   * The presence store is created on first use; `beginPresence` and `append` read it before
   * setting `hasPresence`, so it exists whenever that flag is true.
   */
  private val presence by lazy { FieldBlePresenceStore(db) }
  /**
   * Holds the latest clock sample per session from `calibratePresenceClock`, used for
   * `clock_uncertainty_ms` in scan diagnostics.
   */
  private val diagnosticClocks = LinkedHashMap<String, FieldBleClockSample>()
  /**
   * Holds the monotonic time and phase of the last logged scan diagnostic per session, for
   * throttling.
   */
  private val diagnosticLast = LinkedHashMap<String, Pair<Long, String>>()
  /**
   * Set at startup when a `presence_open` table exists, or later when a presence-enabled config is
   * seen; presence calls are skipped while it is false.
   */
  private var hasPresence = false
  /**
   * The order matters to `list`: `metadata` is index 0, the six counters are indexes 1 to 6, and
   * the four text columns are indexes 7 to 10.
   */
  private val columns = "metadata,captured,acknowledged,ignored,queued,bytes,overflow,gap_start,gap_end,gap_reason,last_upload"
  init {
    db.enableWriteAheadLogging()
    db.execSQL("PRAGMA synchronous=FULL")
    db.setForeignKeyConstraintsEnabled(true)
    db.rawQuery("PRAGMA wal_autocheckpoint=256", null).use {
      check(it.moveToFirst()); check(it.getInt(0) == 256)
    }
    // Each session keeps `captured = acknowledged + ignored + queued`, and `bytes` tracks the
    // payload bytes of its queued rows.
    db.execSQL("CREATE TABLE IF NOT EXISTS sessions(id TEXT PRIMARY KEY,owner TEXT NOT NULL,started TEXT NOT NULL,metadata TEXT NOT NULL,captured INTEGER NOT NULL,acknowledged INTEGER NOT NULL,ignored INTEGER NOT NULL,queued INTEGER NOT NULL DEFAULT 0,bytes INTEGER NOT NULL DEFAULT 0,overflow INTEGER NOT NULL DEFAULT 0,gap_start TEXT,gap_end TEXT,gap_reason TEXT,last_upload TEXT,source_hash TEXT)")
    db.execSQL("CREATE INDEX IF NOT EXISTS sessions_owner ON sessions(owner,started)")
    // `seq` fixes upload order, and the unique `id` makes a second insert with the same
    // observation id fail.
    db.execSQL("CREATE TABLE IF NOT EXISTS observations(seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT NOT NULL UNIQUE,session TEXT NOT NULL REFERENCES sessions(id),payload TEXT NOT NULL,bytes INTEGER NOT NULL,observed TEXT NOT NULL)")
    db.execSQL("CREATE INDEX IF NOT EXISTS observations_session ON observations(session,seq)")
    db.execSQL("CREATE INDEX IF NOT EXISTS observations_oldest ON observations(session,observed)")
    db.execSQL("CREATE TABLE IF NOT EXISTS receiver_scan_diagnostics(seq INTEGER PRIMARY KEY AUTOINCREMENT,session TEXT NOT NULL REFERENCES sessions(id),payload TEXT NOT NULL)")
    try {
      migrate(); hasPresence = number("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='presence_open'") != 0L
      if (hasPresence) {
        // The ids are collected into a list first, so the cursor is closed before any
        // `closePresence` call runs.
        val sessions = db.rawQuery("SELECT session FROM presence_open", null).use {
          buildList { while (it.moveToNext()) add(it.getString(0)) }
        }
        for (session in sessions) closePresence(session)
      }
      // A 128 KiB reserve file is written only when absent and more than 64 MiB is free; `append`
      // deletes it to regain space when its failure update cannot be written.
      File(directory, ".health-reserve-v2").apply { if(!exists()&&directory.usableSpace>64L*1024*1024) FileOutputStream(this).use { it.write(ByteArray(128*1024)); it.fd.sync() } }
    } catch (error: Exception) { db.close(); throw error }
  }

  private fun execute(sql: String, vararg values: Any?) = db.execSQL(sql, values)
  /**
   * Returns column 0 of the first row as a Long and throws on an empty result.
   */
  private fun number(sql: String, vararg values: String) = db.rawQuery(sql, values).use { cursor -> check(cursor.moveToFirst()); cursor.getLong(0) }
  /**
   * With Android's nested transactions, an inner block that throws marks the whole outer
   * transaction as failed, so everything rolls back together.
   */
  private fun <T> transaction(work: () -> T): T {
    db.beginTransaction(); try { val value = work(); db.setTransactionSuccessful(); return value } finally { db.endTransaction() }
  }

  fun contains(id: String) = number("SELECT count(*) FROM sessions WHERE id=?", id) == 1L
  /**
   * Counter columns are laid over the stored metadata, for example `bytes` becomes `queuedBytes`
   * and `overflow` becomes `captureOverflow`; null text columns become empty strings.
   */
  private fun list(where: String, values: Array<String>) = db.rawQuery("SELECT $columns FROM sessions $where", values).use {
    buildList {
      while (it.moveToNext()) add(JSONObject(it.getString(0)).apply {
        listOf("captured","acknowledged","ignored","queued","queuedBytes","captureOverflow").forEachIndexed { index,key -> put(key,it.getLong(index + 1)) }
        listOf("captureGapStart","captureGapEnd","captureGapReason","lastSuccessfulUploadAt").forEachIndexed { index,key -> put(key,if(it.isNull(index + 7)) "" else it.getString(index + 7)) }
      })
    }
  }
  /**
   * `single` throws when the id is unknown, so callers that check the owner this way fail on
   * missing sessions.
   */
  fun load(id: String) = list("WHERE id=?", arrayOf(id)).single()
  fun all() = list("ORDER BY started,rowid", emptyArray())
  fun manifests(owner: String) = list("WHERE owner=? ORDER BY started,rowid", arrayOf(owner))

  /**
   * `queued` and `bytes` start at zero here; any pending rows raise them later through `insert`.
   */
  fun create(value: JSONObject, hash: String? = null) {
    val config = value.getJSONObject("config")
    val stored = JSONObject(value.toString()).apply { remove("pending") }
    execute("INSERT INTO sessions(id,owner,started,metadata,captured,acknowledged,ignored,source_hash) VALUES(?,?,?,?,?,?,?,?)",
      config.getString("id"), config.getString("owner_id"), config.getString("starts_at"), stored.toString(), value.getLong("captured"), value.getLong("acknowledged"), value.getLong("ignored"), hash)
  }
  /**
   * Only `metadata` is rewritten, and the counter keys are stripped so the table columns stay
   * their only source.
   */
  fun save(value: JSONObject) {
    val stored = JSONObject(value.toString())
    listOf("pending","captured","acknowledged","ignored","queued","queuedBytes","captureOverflow","captureGapStart","captureGapEnd","captureGapReason","lastSuccessfulUploadAt").forEach { stored.remove(it) }
    execute("UPDATE sessions SET metadata=? WHERE id=?", stored.toString(), value.getJSONObject("config").getString("id"))
  }

  /**
   * The id must parse as a UUID and `observed_at` as an ISO instant, otherwise this throws before
   * any write. `queued` and `bytes` rise together with each inserted row.
   */
  private fun insert(session: String, row: JSONObject) {
    val payload = row.toString(); val bytes = payload.toByteArray().size
    UUID.fromString(row.getString("id")); Instant.parse(row.getString("observed_at"))
    execute("INSERT INTO observations(id,session,payload,bytes,observed) VALUES(?,?,?,?,?)", row.getString("id"), session, payload, bytes, row.getString("observed_at"))
    execute("UPDATE sessions SET queued=queued+1,bytes=bytes+? WHERE id=?", bytes, session)
  }
  /**
   * Sorts object keys so that two JSON values compare equal regardless of key order, for example
   * `{"b":1,"a":2}` and `{"a":2,"b":1}` both give `{"a":2,"b":1}`.
   */
  private fun canonical(value: Any?): String = when (value) { is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix="{",postfix="}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }; is JSONArray -> List(value.length()) { canonical(value.get(it)) }.joinToString(prefix="[",postfix="]"); is String -> JSONObject.quote(value); else -> value.toString() }
  /**
   * Each `.json` file is imported once: its SHA-256 is stored as `source_hash`, and a later run
   * with the same bytes does nothing, while a changed file throws.
   */
  private fun migrate() {
    for (file in directory.listFiles().orEmpty().filter { it.extension == "json" }) {
      val bytes = file.readBytes()
      val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
      val saved = JSONObject(String(bytes))
      val config = saved.getJSONObject("config"); val id = config.getString("id")
      // The file name must match the session id, ignoring case.
      check(id.equals(file.nameWithoutExtension, true))
      listOf("id","owner_id","company_id","site_id","receiver_id").forEach { UUID.fromString(config.getString(it)) }
      transaction {
        if (contains(id)) check(number("SELECT count(*) FROM sessions WHERE id=? AND source_hash=?", id, hash) == 1L) {
          "Eski ölçüm dosyası taşınma sonrasında değişmiş; kayıtlar korundu."
        }
        else {
          val pending = saved.rows("pending")
          listOf("captured","acknowledged","ignored").forEach { check(saved.getLong(it) >= 0L) }
          // For example, captured 10, acknowledged 6 and ignored 1 requires exactly 3 pending
          // rows.
          check(saved.getLong("captured") == saved.getLong("acknowledged") + saved.getLong("ignored") + pending.size)
          create(saved, hash); pending.forEach { insert(id, it) }
          // The rows are read back in order and compared in canonical form; any mismatch throws
          // and rolls back the import of this file.
          val migrated = pendingRows(id, pending.size)
          check(migrated.size == pending.size && pending.indices.all { canonical(migrated[it]) == canonical(pending[it]) }) {
            "Ölçüm taşıma doğrulaması başarısız; dosya korundu."
          }
        }
      }
    }
  }
  /**
   * Throws once total bytes reach `capacityBytes` or the total queued count reaches `maxRows`.
   */
  fun ensureCapacity() { if (number("SELECT coalesce(sum(bytes),0) FROM sessions")>=capacityBytes||number("SELECT coalesce(sum(queued),0) FROM sessions")>=maxRows) error("Bekleyen kayıtları gönderip yeniden başlatın.") }
  /**
   * A presence failure here is rolled back and recorded as a fault for the session instead of
   * being thrown, and faulted sessions get no further maintenance.
   */
  private fun shadowMaintenance(session: String, work: () -> Unit) {
    if (!hasPresence || presence.faulted(session)) return
    try { transaction(work) } catch (_: Exception) { presence.markFault(session) }
  }
  fun beginPresence(config: JSONObject, wall: Long, mono: Long) {
    if(!FieldBlePresenceStore.enabled(config))return
    val presence = this.presence
    hasPresence = true
    val session = config.getString("id")
    shadowMaintenance(session) { presence.beginCapture(config, wall, mono, true) }
  }
  fun tickPresence(config: JSONObject, wall: Long, mono: Long) {
    val session = config.getString("id")
    // `beginCapture` runs before every `tick`.
    shadowMaintenance(session) { presence.beginCapture(config, wall, mono); presence.tick(session, wall, mono) }
  }
  /**
   * Observed times are optional; any failure marks the session faulted instead of throwing.
   */
  fun closePresence(session: String, observedWall: Long? = null, observedMono: Long? = null) {
    if (!hasPresence) return
    try { transaction { presence.closeEpoch(session, observedWall, observedMono) } }
    catch (_: Exception) { presence.markFault(session) }
  }
  fun observePresenceScan(session: String, wall: Long, mono: Long, phase: String, radio: Boolean, stopped: Boolean) = transaction {
    val last = diagnosticLast[session]
    // Log a diagnostic on stop, on a phase change, or at most every 30 s per phase; only the newest 2048 rows are kept.
    if (stopped || last == null || last.second != phase || mono < last.first || mono - last.first >= 30_000L) {
      val payload = JSONObject()
        .put("session_id", session)
        .put("observed_at_ms", wall)
        .put("monotonic_ms", mono)
        .put("phase", phase)
        .put("radio_callback", radio)
        .put("stopped", stopped)
        .put("clock_uncertainty_ms", diagnosticClocks[session]?.uncertainty(wall, mono) ?: JSONObject.NULL)
      db.execSQL("INSERT INTO receiver_scan_diagnostics(session,payload) VALUES(?,?)", arrayOf(session, payload.toString()))
      // The trim is counted across all sessions, so a busy session can push out another session's
      // rows.
      db.execSQL("DELETE FROM receiver_scan_diagnostics WHERE seq<coalesce((SELECT max(seq)-2047 FROM receiver_scan_diagnostics),0)")
      // Clearing the entry on stop makes the next call for that session log at once.
      if (stopped) diagnosticLast.remove(session) else diagnosticLast[session] = mono to phase
    }
    if (hasPresence) presence.observeScan(session, wall, mono, phase, radio, stopped)
  }
  fun calibratePresenceClock(owner: String, session: String, server: Long, sentWall: Long, sentMono: Long, wall: Long, mono: Long) {
    check(load(session).getJSONObject("config").getString("owner_id") == owner)
    // A null measurement removes any older sample, so stale uncertainty is not reported.
    FieldBleClockSample.measure(server, sentWall, sentMono, wall, mono)?.let { diagnosticClocks[session] = it } ?: diagnosticClocks.remove(session)
    if (hasPresence) presence.calibrate(session, server, sentWall, sentMono, wall, mono)
  }
  fun pendingPresence(owner: String): JSONObject? = if (hasPresence) presence.pending(owner) else null
  fun presenceDiagnostics(owner: String): Map<String, Any?> = if (hasPresence) presence.diagnostics(owner) else emptyMap()
  fun quarantineExpiredPresence(owner: String, session: String, serverDate: Long): Boolean {
    if (!hasPresence || serverDate <= 0L) return false
    val config = load(session).getJSONObject("config")
    // Quarantine needs a server date more than seven days (604_800_000 ms) past `expires_at`; with
    // `expires_at` at 1_000_000_000_000 ms, the date must exceed 1_000_604_800_000.
    if (config.getString("owner_id") != owner || serverDate <= Instant.parse(config.getString("expires_at")).toEpochMilli() + 604_800_000L) return false
    transaction { presence.quarantineExpired(session) }
    return true
  }
  fun acknowledgePresence(owner: String, batch: JSONObject, response: JSONObject) {
    check(hasPresence)
    transaction { presence.acknowledge(owner, batch, response) }
    // A session whose presence is faulted gets its open epoch closed.
    val session = batch.getString("session_id")
    if (presence.faulted(session)) closePresence(session)
  }
  /**
   * A row is stored only if it fits entirely: with a capacity of 100, 90 used and an 11-byte row,
   * the check fails. It also needs 64 MiB of free space.
   */
  private fun appendRaw(row: JSONObject, session: String) {
    val used = number("SELECT coalesce(sum(bytes),0) FROM sessions")
    val bytes = row.toString().toByteArray().size
    check(used + bytes <= capacityBytes && number("SELECT coalesce(sum(queued),0) FROM sessions") < maxRows) { "Ölçüm deposu doldu; kayıtlar korundu, tarama durduruldu." }
    check(directory.usableSpace >= 64L*1024*1024) { "Telefonda ölçüm kaydı için yeterli boş alan yok." }
    // Raising `captured` together with `queued` keeps the session counter balance.
    insert(session, row); execute("UPDATE sessions SET captured=captured+1 WHERE id=?", session)
  }
  fun append(id: String, row: JSONObject, config: JSONObject? = null, observedAt: Long = 0L, monotonic: Long = 0L) {
    try {
      if (config != null && FieldBlePresenceStore.enabled(config)) {
        val presence = this.presence
        hasPresence = true
        // Once a session is faulted, rows are stored raw only.
        if (presence.faulted(id)) { transaction { appendRaw(row, id) }; return }
        // Set only when the presence call fails, so a failure of the raw write itself is rethrown
        // unchanged.
        var raw = false
        try { transaction { appendRaw(row, id); try { presence.record(config, row.getString("identity"), observedAt, monotonic) } catch (error: Exception) { raw = true; throw error } } }
        catch (error: Exception) {
          // A presence failure rolled back the raw row too; store it again without presence and fault the session.
          if (!raw) throw error
          transaction { appendRaw(row, id); presence.markFault(id) }
        }
      } else transaction { appendRaw(row, id) }
    } catch (error: Exception) {
      // Any failure is logged on the session as an overflow. The first failure time stays in
      // `gap_start` through `coalesce`, and `gap_end` moves forward.
      val now = Instant.now().toString()
      runCatching {
        execute("UPDATE sessions SET overflow=overflow+1,gap_start=coalesce(gap_start,?),gap_end=?,gap_reason='storage-capacity-or-write' WHERE id=?", now, now, id)
      }.recoverCatching {
        // If the overflow update fails as well, the reserve file is deleted to free space and the
        // update is tried once more; the original error is always rethrown.
        File(directory, ".health-reserve-v2").delete()
        execute("UPDATE sessions SET overflow=overflow+1,gap_start=coalesce(gap_start,?),gap_end=?,gap_reason='storage-capacity-or-write' WHERE id=?", now, now, id)
      }
      throw error
    }
  }
  /**
   * Returns the oldest rows first, at most `limit` of them.
   */
  fun pendingRows(id: String, limit: Int = 100) = db.rawQuery("SELECT payload FROM observations WHERE session=? ORDER BY seq LIMIT ?", arrayOf(id,limit.toString())).use { cursor -> buildList { while(cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }
  fun acknowledge(owner: String, id: String, accepted: List<String>, ignored: List<String>, uploadedAt: String) = transaction {
    check(load(id).getJSONObject("config").getString("owner_id") == owner)
    // The same id may not appear twice, whether within one list or across both.
    check((accepted + ignored).toSet().size == accepted.size + ignored.size)
    listOf(accepted to "acknowledged", ignored to "ignored").forEach { (ids, column) ->
      ids.forEach { observation ->
        val bytes = number("SELECT coalesce(sum(bytes),0) FROM observations WHERE id=? AND session=?", observation, id)
        execute("DELETE FROM observations WHERE id=? AND session=?", observation, id)
        // Unknown or already removed ids delete nothing and add 0 bytes, so repeating an
        // acknowledgement leaves the counters unchanged.
        val deleted = number("SELECT changes()")
        execute("UPDATE sessions SET $column=$column+?,queued=queued-?,bytes=bytes-? WHERE id=?", deleted, deleted, bytes, id)
      }
    }
    // The upload time is stored even when no rows were deleted.
    execute("UPDATE sessions SET last_upload=? WHERE id=?", uploadedAt, id)
  }
  fun telemetry(owner: String): Map<String,Any> = manifests(owner).let { manifests ->
    val oldest = manifests.mapNotNull { db.rawQuery("SELECT min(observed) FROM observations WHERE session=?", arrayOf(it.getJSONObject("config").getString("id"))).use { cursor -> cursor.moveToFirst(); if(cursor.isNull(0)) null else cursor.getString(0) } }.minOrNull().orEmpty()
    // Gap start is the minimum and gap end the maximum over sessions; the reason is the first
    // non-empty one in manifest order, and the last upload is the maximum.
    mapOf("queuedBytes" to manifests.sumOf{it.getLong("queuedBytes")},"capacityBytes" to capacityBytes,"oldestPendingAt" to oldest,"captureOverflow" to manifests.sumOf{it.getLong("captureOverflow")},"storageVersion" to 2,
      "captureGapStart" to (manifests.map{it.optString("captureGapStart")}.filter{it.isNotEmpty()}.minOrNull() ?: ""),"captureGapEnd" to (manifests.map{it.optString("captureGapEnd")}.filter{it.isNotEmpty()}.maxOrNull() ?: ""),"captureGapReason" to (manifests.map{it.optString("captureGapReason")}.firstOrNull{it.isNotEmpty()} ?: ""),"lastSuccessfulUploadAt" to (manifests.map{it.optString("lastSuccessfulUploadAt")}.filter{it.isNotEmpty()}.maxOrNull() ?: ""))
  }
}
