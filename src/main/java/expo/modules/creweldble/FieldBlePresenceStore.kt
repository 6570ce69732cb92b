/*
 * Buffers BLE tag sightings for field sessions in SQLite and turns them into an outbox of JSON
 * items for upload. record, tick, observeScan, beginCapture and closeEpoch load the open stream
 * row through state. They emit "first", "recovered", "lost" and "end" events, and flushBefore and
 * seal pack stored points into five-minute "block" items. Every item goes through enqueue into
 * presence_items, where triggers keep a global byte total and per-session pending and quarantined
 * counts. pending hands out one session's batch at a time in rotation, and acknowledge deletes
 * accepted items and quarantines rejected ones, while scan and clock state live only in memory.
 */
package expo.modules.creweldble

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor creates the schema, so no other call can run before these tables exist.
 */
class FieldBlePresenceStore(
  private val db: SQLiteDatabase,
) {
  /**
   * Continuous scan interval per session. It is kept only in memory, so it resets on restart, and
   * it is dropped when the deadline passes, scanning stops or the stream finishes.
   */
  private val scans = mutableMapOf<String, Scan>()
  /**
   * Latest clock sample per session, set by calibrate and read by clockError.
   */
  private val clocks = mutableMapOf<String, FieldBleClockSample>()

  init {
    // One row per open stream. anchor_wall and anchor_mono are fixed at creation and map wall time
    // to monotonic time. first_ms starts the not yet sealed range, sequence is the next block
    // number, last_ms and last_mono hold the latest accepted sighting, and last_health is the time
    // of the last health item.
    db.execSQL(
      "CREATE TABLE IF NOT EXISTS presence_open(" +
        "session TEXT PRIMARY KEY REFERENCES sessions(id)," +
        "source TEXT NOT NULL,anchor_wall INTEGER NOT NULL,anchor_mono INTEGER NOT NULL," +
        "first_ms INTEGER NOT NULL,sequence INTEGER NOT NULL,last_ms INTEGER NOT NULL," +
        "last_mono INTEGER NOT NULL,deadline INTEGER NOT NULL,last_health INTEGER NOT NULL)"
    )
    // Every accepted sighting. Because record inserts with OR IGNORE, the key collapses a repeat
    // of the same tag in the same millisecond. seal deletes the rows once they are packed into a
    // block.
    db.execSQL(
      "CREATE TABLE IF NOT EXISTS presence_points(" +
        "session TEXT NOT NULL,identity TEXT NOT NULL,at_ms INTEGER NOT NULL," +
        "PRIMARY KEY(session,at_ms,identity))"
    )
    // Written by beginCapture and read by seal to mark the first block; finish also deletes these
    // rows explicitly.
    db.execSQL(
      "CREATE TABLE IF NOT EXISTS presence_start_anchors(\n" +
        "      session TEXT PRIMARY KEY REFERENCES presence_open(session) ON DELETE CASCADE,\n" +
        "      start_ms INTEGER NOT NULL,mono_ms INTEGER NOT NULL)"
    )
    // Current state per tag: the last sighting time and whether a "lost" event was already
    // emitted. The index below serves the lost-tag query in tagStates.
    db.execSQL(
      "CREATE TABLE IF NOT EXISTS presence_tags(" +
        "session TEXT NOT NULL,identity TEXT NOT NULL,last_ms INTEGER NOT NULL," +
        "lost INTEGER NOT NULL,PRIMARY KEY(session,identity))"
    )
    db.execSQL("CREATE INDEX IF NOT EXISTS presence_tags_due ON presence_tags(session,lost,last_ms)")
    // Outbox. A NULL rejection means pending and a non-null one means quarantined with that
    // reason. seq keeps insertion order within a priority, and the partial index matches the
    // pending scan.
    db.execSQL(
      "CREATE TABLE IF NOT EXISTS presence_items(" +
        "seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT NOT NULL UNIQUE," +
        "session TEXT NOT NULL REFERENCES sessions(id),payload TEXT NOT NULL," +
        "bytes INTEGER NOT NULL,priority INTEGER NOT NULL,rejection TEXT)"
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS presence_items_pending " +
        "ON presence_items(session,priority,seq) WHERE rejection IS NULL"
    )
    db.execSQL("CREATE TABLE IF NOT EXISTS presence_faults(session TEXT PRIMARY KEY REFERENCES sessions(id),cause TEXT NOT NULL)")
    // Single row holding the byte total of every stored item, pending or quarantined. The insert
    // seeds the row so enqueue's read always finds one, and the two triggers keep it in step.
    db.execSQL("CREATE TABLE IF NOT EXISTS presence_size(singleton INTEGER PRIMARY KEY CHECK(singleton=1),bytes INTEGER NOT NULL)")
    db.execSQL("INSERT OR IGNORE INTO presence_size VALUES(1,0)")
    db.execSQL("CREATE TRIGGER IF NOT EXISTS presence_item_added AFTER INSERT ON presence_items BEGIN UPDATE presence_size SET bytes=bytes+NEW.bytes WHERE singleton=1; END")
    db.execSQL("CREATE TRIGGER IF NOT EXISTS presence_item_removed AFTER DELETE ON presence_items BEGIN UPDATE presence_size SET bytes=bytes-OLD.bytes WHERE singleton=1; END")
    // Per-session counters read by diagnostics, where each boolean expression adds 0 or 1. The
    // update trigger fires only on the move from pending to quarantined. That is the only change
    // acknowledge and quarantineExpired can make, because both filter on rejection IS NULL.
    db.execSQL("CREATE TABLE IF NOT EXISTS presence_totals(session TEXT PRIMARY KEY REFERENCES sessions(id), pending INTEGER NOT NULL, quarantined INTEGER NOT NULL)")
    db.execSQL("CREATE TRIGGER IF NOT EXISTS presence_total_insert AFTER INSERT ON presence_items BEGIN INSERT OR IGNORE INTO presence_totals VALUES(NEW.session,0,0); UPDATE presence_totals SET pending=pending+(NEW.rejection IS NULL), quarantined=quarantined+(NEW.rejection IS NOT NULL) WHERE session=NEW.session; END")
    db.execSQL("CREATE TRIGGER IF NOT EXISTS presence_total_delete AFTER DELETE ON presence_items BEGIN UPDATE presence_totals SET pending=pending-(OLD.rejection IS NULL),quarantined=quarantined-(OLD.rejection IS NOT NULL) WHERE session=OLD.session; END")
    db.execSQL("CREATE TRIGGER IF NOT EXISTS presence_total_quarantine AFTER UPDATE OF rejection ON presence_items WHEN OLD.rejection IS NULL AND NEW.rejection IS NOT NULL BEGIN UPDATE presence_totals SET pending=pending-1,quarantined=quarantined+1 WHERE session=NEW.session; END")
  }

  /**
   * A null sample removes the old one, so later items report null uncertainty instead of a stale
   * value.
   */
  fun calibrate(session: String, server: Long, sentWall: Long, sentMono: Long, wall: Long, mono: Long) {
    val sample = FieldBleClockSample.measure(server, sentWall, sentMono, wall, mono)
    if (sample == null) clocks.remove(session) else clocks[session] = sample
  }

  /**
   * Gives JSONObject.NULL when no sample is stored or the sample yields no uncertainty.
   */
  private fun clockError(session: String, wall: Long, mono: Long): Any =
    clocks[session]?.uncertainty(wall, mono) ?: JSONObject.NULL

  /**
   * Tracks one continuous scanning interval per session. It emits a health item when scanning
   * starts, the phase changes or scanning stops, and does nothing without an open stream.
   */
  fun observeScan(
    session: String,
    wall: Long,
    mono: Long,
    phase: String,
    radio: Boolean = false,
    stopped: Boolean = false,
  ) {
    val stream = state(session) ?: return
    if (wall > stream.deadline) {
      scans.remove(session)
      return
    }
    val previous = scans[session]
    // A new interval starts when there is no previous scan, monotonic time went back, more than 15
    // s passed, or wall and monotonic progress differ by over 2 s. Example: from wall 1000, mono
    // 500, a scan at wall 4000, mono 3500 keeps the interval, while wall 7000 with mono 3500
    // (drift 3000) restarts it.
    val from =
      if (
        previous == null ||
          mono < previous.mono ||
          mono - previous.mono > 15_000L ||
          kotlin.math.abs(wall - previous.wall - (mono - previous.mono)) > 2_000L
      )
        mono
      else previous.from
    // An empty phase inherits the previous one, or "unknown". radio holds the monotonic time of
    // the last radio activity and otherwise carries over.
    val value = Scan(from, wall, mono, phase.ifEmpty { previous?.phase ?: "unknown" }, if (radio) mono else previous?.radio)
    scans[session] = value
    // The new scan is stored first so the health item carries it as evidence, and on stop it is
    // removed only afterwards.
    if (previous == null || previous.phase != value.phase || stopped) health(stream, wall, mono, stopped)
    if (stopped) scans.remove(session)
  }

  /**
   * Builds a health item, with scan evidence when a scan is tracked, and records its time so
   * tick's 30 s timer restarts. If enqueue fails its capacity check, the exception propagates and
   * last_health stays unchanged.
   */
  private fun health(s: Stream, wall: Long, mono: Long, stopped: Boolean = false) {
    val item =
      JSONObject()
        .put("version", 2)
        .put("kind", "health")
        .put("id", UUID.randomUUID().toString())
        .put("source", s.source)
        .put("state", if (stopped) "stopped" else "scanning")
        .put("measured_at_ms", wall)
        .put("owner_outbox", JSONObject.NULL)
        .put("last_known_watermark", JSONObject.NULL)
    scans[s.session]?.let { scan ->
      item.put(
        "scan_evidence",
        JSONObject()
          .put("version", 1)
          .put("basis", "scanner-state")
          .put("phase", scan.phase)
          .put("monotonic_from_ms", scan.from)
          .put("monotonic_to_ms", scan.mono)
          .put("last_radio_ms", scan.radio ?: JSONObject.NULL)
          .put("clock_uncertainty_ms", clockError(s.session, wall, mono))
      )
    }
    enqueue(s, item)
    db.execSQL("UPDATE presence_open SET last_health=? WHERE session=?", arrayOf(wall, s.session))
  }

  /**
   * In-memory copy of a presence_open row, in column order. seal advances from and seq and
   * persists them.
   */
  private data class Stream(
    val session: String,
    val source: JSONObject,
    val wall: Long,
    val mono: Long,
    var from: Long,
    var seq: Long,
    var last: Long,
    val lastMono: Long,
    val deadline: Long,
    val lastHealth: Long,
  ) {
    /**
     * Maps a wall time onto the monotonic clock through the creation anchor; with wall 10000 and
     * mono 400, at 10500 gives 900.
     */
    fun monotonic(at: Long): Long = mono + (at - wall)
  }

  /**
   * from is the monotonic start of the current interval, wall and mono are the latest observation,
   * and radio is the last radio time or null.
   */
  private data class Scan(
    val from: Long,
    val wall: Long,
    val mono: Long,
    val phase: String,
    val radio: Long?,
  )

  /**
   * Returns a fresh Stream on each call, or null when no stream is open for the session.
   */
  private fun state(session: String): Stream? =
    db.rawQuery(
      "SELECT source,anchor_wall,anchor_mono,first_ms,sequence,last_ms,last_mono,deadline,last_health FROM presence_open WHERE session=?",
      arrayOf(session),
    ).use {
      if (!it.moveToFirst()) return null
      Stream(
        session,
        JSONObject(it.getString(0)),
        it.getLong(1),
        it.getLong(2),
        it.getLong(3),
        it.getLong(4),
        it.getLong(5),
        it.getLong(6),
        it.getLong(7),
        it.getLong(8),
      )
    }

  /**
   * Opens a stream at wall: the unsealed range, last sighting and last health all start there, and
   * sequence starts at 1. A new random epoch_id makes every reopen a separate epoch. A missing
   * config key throws from getString, and an existing row fails the insert on the primary key.
   */
  private fun create(config: JSONObject, wall: Long, mono: Long): Stream {
    val session = config.getString("id")
    val source =
      JSONObject().apply {
        listOf("company_id", "site_id", "receiver_id", "installation_id").forEach {
          put(it, config.getString(it).lowercase())
        }
        put("session_id", session.lowercase())
        put("boot_id", boot)
        put("epoch_id", UUID.randomUUID().toString())
      }
    val deadline = Instant.parse(config.getString("expires_at")).toEpochMilli()
    db.execSQL("INSERT INTO presence_open VALUES(?,?,?,?,?,1,?,?,?,?)", arrayOf(session, source.toString(), wall, mono, wall, wall, mono, deadline, wall))
    return Stream(session, source, wall, mono, wall, 1, wall, mono, deadline, wall)
  }

  /**
   * When the stored total plus this payload would pass SHADOW_CAPACITY, throws
   * IllegalStateException "presence-capacity" without inserting. Events get priority 0, so pending
   * sends them before blocks and health items.
   */
  private fun enqueue(s: Stream, item: JSONObject, rejection: String? = null) {
    val payload = item.toString()
    val bytes = payload.toByteArray().size
    val used = db.rawQuery("SELECT bytes FROM presence_size WHERE singleton=1", null).use { it.moveToFirst(); it.getLong(0) }
    check(used + bytes <= SHADOW_CAPACITY) { "presence-capacity" }
    val priority = if (item.getString("kind") == "event") 0 else 1
    db.execSQL("INSERT INTO presence_items(id,session,payload,bytes,priority,rejection) VALUES(?,?,?,?,?,?)", arrayOf(item.getString("id"), s.session, payload, bytes, priority, rejection))
  }

  /**
   * Clock uncertainty is taken at at, which defaults to the start of the unsealed range, and at
   * its mapped monotonic time.
   */
  private fun envelope(s: Stream, kind: String, at: Long = s.from): JSONObject =
    JSONObject()
      .put("version", 2)
      .put("kind", kind)
      .put("id", UUID.randomUUID().toString())
      .put("source", s.source)
      .put("time_basis", "radio")
      .put("clock_uncertainty_ms", clockError(s.session, at, s.monotonic(at)))

  /**
   * Every event uses envelope kind "event", so it gets priority 0; its own kind goes into
   * event_type.
   */
  private fun event(s: Stream, kind: String, tag: String, at: Long, last: Long) {
    enqueue(
      s,
      envelope(s, "event", at)
        .put("event_type", kind)
        .put("identity", tag)
        .put("occurred_at_ms", at)
        .put("last_observed_at_ms", last)
        .put("monotonic_at_ms", s.monotonic(at)),
    )
  }

  /**
   * No-op when nothing is open. Without wall and mono, finish closes at its fallback time.
   */
  fun closeEpoch(session: String, wall: Long? = null, mono: Long? = null) {
    val s = state(session) ?: return
    finish(s, wall, mono)
  }

  /**
   * Emits one "block" item for the sightings in [from, until), which must lie inside one
   * five-minute block. It then deletes those points and advances the stream.
   */
  private fun seal(s: Stream, until: Long) {
    if (until <= s.from) return
    // Floors from to the block boundary: from 1_000_123_456 gives start 999_900_000 and offset
    // 223_456.
    val start = s.from / BLOCK * BLOCK
    check(until <= start + BLOCK)
    val groups = sortedMapOf<String, MutableList<Long>>()
    db.rawQuery("SELECT identity,at_ms FROM presence_points WHERE session=? AND at_ms>=? AND at_ms<? ORDER BY at_ms,identity", arrayOf(s.session, s.from.toString(), until.toString())).use {
      while (it.moveToNext()) groups.getOrPut(it.getString(0)) { mutableListOf() }.add(it.getLong(1) - start)
    }
    val tags =
      JSONArray().apply {
        // Tags come out sorted by identity and offsets in time order. seen_mask sets bit
        // offset/15000 for each point, so offset 223_456 sets bit 14; offsets stay below 300_000,
        // so only bits 0 to 19 are used.
        groups.forEach { (tag, offsets) ->
          put(
            JSONObject()
              .put("identity", tag)
              .put("offsets_ms", JSONArray(offsets))
              .put("seen_mask", offsets.fold(0) { mask, offset -> mask or (1 shl (offset / 15_000L).toInt()) }),
          )
        }
      }
    val item =
      envelope(s, "block")
        .put("sequence", s.seq)
        .put("block_start_ms", start)
        .put("from_offset_ms", s.from - start)
        .put("to_offset_ms", until - start)
        .put("monotonic_from_ms", s.monotonic(s.from))
        .put("measured_mask", 0)
        .put("tags", tags)
    // epoch_start is set only on the first block of a stream starting at its creation instant, and
    // only if beginCapture stored a matching anchor.
    if (s.seq == 1L && s.from == s.wall) {
      val anchored = db.rawQuery(
        "SELECT 1 FROM presence_start_anchors WHERE session=? AND start_ms=? AND mono_ms=?",
        arrayOf(s.session, s.wall.toString(), s.mono.toString()),
      ).use { cursor -> cursor.moveToFirst() }
      if (anchored) item.put("epoch_start", true)
    }
    // Size is measured as a one-item batch. Past MAX_BODY the range is halved and each half sealed
    // in turn, so [0, 300000) becomes [0, 150000) then [150000, 300000), each with its own
    // sequence. A one-millisecond range that is still too large is stored already quarantined, so
    // pending never sends it.
    val batchSize = batch(s.session, JSONArray().put(item)).toString().toByteArray().size
    if (batchSize > MAX_BODY && until - s.from > 1) {
      val split = s.from + (until - s.from) / 2
      seal(s, split)
      seal(s, until)
      return
    }
    enqueue(s, item, if (batchSize > MAX_BODY) "local-item-too-large" else null)
    // Points are deleted and the range advanced only after the item is stored, so a failed enqueue
    // leaves the points for a later attempt.
    db.execSQL("DELETE FROM presence_points WHERE session=? AND at_ms>=? AND at_ms<?", arrayOf(s.session, s.from, until))
    s.from = until
    s.seq += 1
    db.execSQL("UPDATE presence_open SET first_ms=?,sequence=? WHERE session=?", arrayOf(s.from, s.seq, s.session))
  }

  /**
   * Seals every whole block ending at or before now, capped at the deadline. Example: from
   * 1_000_000 lies in block [900_000, 1_200_000); with now 1_250_000 that one block is sealed and
   * from becomes 1_200_000.
   */
  private fun flushBefore(s: Stream, now: Long) {
    val end = minOf(now, s.deadline)
    while (s.from / BLOCK * BLOCK + BLOCK <= end) {
      seal(s, s.from / BLOCK * BLOCK + BLOCK)
    }
  }

  /**
   * With before null, returns every tag of the session. Otherwise it returns only tags not yet
   * lost whose last sighting is at or before before, excluding except. Results are sorted by
   * identity.
   */
  private fun tagStates(
    session: String,
    before: Long?,
    except: String = "",
  ): List<Pair<String, Long>> {
    val where = if (before == null) "" else " AND lost=0 AND last_ms<=? AND identity<>?"
    val args = if (before == null) arrayOf(session) else arrayOf(session, before.toString(), except)
    return mutableListOf<Pair<String, Long>>().apply {
      db.rawQuery("SELECT identity,last_ms FROM presence_tags WHERE session=?$where ORDER BY identity", args).use {
        while (it.moveToNext()) add(it.getString(0) to it.getLong(1))
      }
    }
  }

  private fun finish(
    s: Stream,
    wall: Long? = null,
    mono: Long? = null,
  ) {
    // Saatler tutarlıysa gözlenen an, değilse son bilinen an ile kapatılır;
    // açık kalan her etiket için "end" olayı üretilir.
    val last = tagStates(s.session, null)
    // With tags present, closing one millisecond past the last sighting keeps that sighting inside
    // the final half-open block. With no tags, the close point is the last health time.
    val stoppedAt =
      if (last.isEmpty()) s.lastHealth else s.last + 1
    // The caller's wall time is used only if it does not go back from the last sighting, keeps the
    // 2 s wall/monotonic agreement, and comes from the same boot.
    val observedAt =
      if (wall != null && mono != null && wall >= s.last && mono >= s.lastMono &&
        s.source.getString("boot_id") == boot &&
        kotlin.math.abs(wall - s.last - (mono - s.lastMono)) <= 2_000L
      ) wall else stoppedAt
    // The cutoff is never before the unsealed start and never after the deadline. flushBefore
    // seals whole blocks up to it, leaving a remainder inside one block, as seal requires.
    val cutoff = minOf(s.deadline, maxOf(stoppedAt, maxOf(s.from, observedAt)))
    flushBefore(s, cutoff)
    seal(s, cutoff)
    // Only tags still open get "end"; a lost tag already had its terminal "lost" event. Every
    // tag's last_ms is at most the stream's last_ms, so this selects all open tags.
    for ((tag, seen) in tagStates(s.session, s.last)) event(s, "end", tag, cutoff, seen)
    scans.remove(s.session)
    db.execSQL("DELETE FROM presence_tags WHERE session=?", arrayOf(s.session))
    db.execSQL("DELETE FROM presence_start_anchors WHERE session=?", arrayOf(s.session))
    // Once the open row is gone, the next record for this session creates a new stream with a new
    // epoch.
    db.execSQL("DELETE FROM presence_open WHERE session=?", arrayOf(s.session))
  }

  /**
   * Opens a stream only inside [starts_at, expires_at) and only if none is open.
   */
  fun beginCapture(
    config: JSONObject,
    wall: Long,
    mono: Long,
    scannerStarted: Boolean = false,
  ) {
    val starts = Instant.parse(config.getString("starts_at")).toEpochMilli()
    val expires = Instant.parse(config.getString("expires_at")).toEpochMilli()
    if (wall < starts || wall >= expires) return
    val session = config.getString("id")
    if (state(session) != null) return
    val created = create(config, wall, mono)
    // Tarayıcı başlamışsa ve çapa sürümü 1 ise başlangıç anı (duvar ve
    // monoton saat) işaretlenir.
    val version = config.opt("presence_epoch_anchor_version") as? Number
    // The version is compared as a number, so 1 and 1.0 both match.
    if (scannerStarted && version?.toDouble() == 1.0) {
      db.execSQL(
        "INSERT INTO presence_start_anchors VALUES(?,?,?)",
        arrayOf(created.session, wall, mono),
      )
    }
  }

  /**
   * Closes the stream when the deadline is reached or the clocks disagree with the last sighting.
   * Otherwise it seals finished blocks and emits health every 30 s.
   */
  fun tick(
    session: String,
    wall: Long,
    mono: Long,
  ) {
    val s = state(session) ?: return
    if (wall >= s.deadline || wall < s.last || mono < s.lastMono ||
      kotlin.math.abs(wall - s.last - (mono - s.lastMono)) > 2_000L
    ) {
      finish(s, wall, mono)
      return
    }
    flushBefore(s, wall)
    if (wall - s.lastHealth >= 30_000) health(s, wall, mono)
  }

  fun record(
    config: JSONObject,
    tag: String,
    wall: Long,
    mono: Long,
  ) {
    // Identities with these all-zero or all-F suffixes are discarded.
    if (tag.endsWith(":000000000000") || tag.endsWith(":FFFFFFFFFFFF")) return
    val session = config.getString("id")
    var s = state(session)
    // Açılış anından önceki monoton zamanlı okumalar yok sayılır.
    if (s?.takeIf { it.seq == 1L && it.lastMono == it.mono && mono < it.mono && it.source.getString("boot_id") == boot } != null) return
    // The old stream is closed, and a new one opened at this sighting, if the sighting precedes
    // the unsealed range or the last sighting, the monotonic clock went back, drift exceeds 2 s,
    // or the boot differs.
    if (s != null && (
        wall < s.from || wall < s.last || mono < s.lastMono ||
          kotlin.math.abs(wall - s.last - (mono - s.lastMono)) > 2_000L ||
          s.source.getString("boot_id") != boot
      )
    ) {
      finish(s)
      s = null
    }
    s = s ?: create(config, wall, mono)
    // Finished blocks are sealed before the point is stored, so the point lands in the current
    // block.
    flushBefore(s, wall)
    // Other tags unseen for 120 s get a "lost" event stamped with this sighting's time. Example: a
    // tag last seen at 100_000, with wall 220_000, gives 100_000 <= 100_000, so it is lost. Lost
    // detection runs only when a sighting arrives.
    for ((other, last) in tagStates(session, wall - 120_000, tag)) {
      event(s, "lost", other, wall, last)
      db.execSQL("UPDATE presence_tags SET lost=1 WHERE session=? AND identity=?", arrayOf(session, other))
    }
    val known =
      db.rawQuery("SELECT lost FROM presence_tags WHERE session=? AND identity=?", arrayOf(session, tag)).use {
        if (it.moveToFirst()) it.getInt(0) != 0 else null
      }
    // An unknown tag yields "first" and a lost one "recovered"; an active tag yields no event.
    if (known == null || known) event(s, if (known == null) "first" else "recovered", tag, wall, wall)
    // Clears lost and moves the tag's and the stream's last sighting forward.
    db.execSQL("INSERT OR REPLACE INTO presence_tags(session,identity,last_ms,lost) VALUES(?,?,?,0)", arrayOf(session, tag, wall))
    db.execSQL("INSERT OR IGNORE INTO presence_points(session,identity,at_ms) VALUES(?,?,?)", arrayOf(session, tag, wall))
    db.execSQL("UPDATE presence_open SET last_ms=?,last_mono=? WHERE session=?", arrayOf(wall, mono, session))
  }

  fun faulted(session: String): Boolean = db.rawQuery("SELECT 1 FROM presence_faults WHERE session=?", arrayOf(session)).use { it.moveToFirst() }

  /**
   * OR IGNORE keeps a single fault row per session.
   */
  fun markFault(session: String) = db.execSQL("INSERT OR IGNORE INTO presence_faults VALUES(?,'shadow-storage')", arrayOf(session))

  /**
   * seal uses the same wrapper to measure item size, so its limit check matches what pending
   * sends.
   */
  private fun batch(
    session: String,
    items: JSONArray,
  ): JSONObject =
    JSONObject()
      .put("version", 2)
      .put("session_id", session)
      .put("items", items)

  /**
   * Last session served by pending, kept in memory and starting empty.
   */
  private var afterSession: String = ""

  /**
   * Picks the owner's first session by id after afterSession that has pending items, wrapping
   * around; with sessions a, b, c and afterSession b it picks c, then a. It takes at most 100
   * items in priority and seq order and stops at the first one that would push the body past
   * MAX_BODY.
   */
  fun pending(owner: String): JSONObject? {
    val session =
      db.rawQuery(
        "SELECT s.id FROM sessions s WHERE s.owner=? AND EXISTS\n" +
          "      (SELECT 1 FROM presence_items p WHERE p.session=s.id AND p.rejection IS NULL)\n" +
          "      ORDER BY CASE WHEN s.id>? THEN 0 ELSE 1 END,s.id LIMIT 1",
        arrayOf(owner, afterSession),
      ).use { if (!it.moveToFirst()) null else it.getString(0) }
        ?: return null
    afterSession = session
    val result = batch(session, JSONArray())
    var bytes = result.toString().toByteArray().size
    db.rawQuery("SELECT payload,bytes FROM presence_items WHERE session=? AND rejection IS NULL ORDER BY priority,seq LIMIT 100", arrayOf(session)).use {
      val array = result.getJSONArray("items")
      while (it.moveToNext()) {
        // Estimates the body from the stored payload size plus one byte for each comma between
        // items.
        bytes += it.getInt(1) + if (array.length() == 0) 0 else 1
        if (bytes > MAX_BODY) break
        array.put(JSONObject(it.getString(0)))
      }
    }
    // Returns null when no session qualifies or no item fits.
    return result.takeIf { it.getJSONArray("items").length() > 0 }
  }

  /**
   * Every check runs before any write, so a refused acknowledgement leaves the outbox untouched.
   */
  fun acknowledge(owner: String, batch: JSONObject, result: JSONObject) {
    val session = batch.getString("session_id")
    val authorized = db.rawQuery("SELECT 1 FROM sessions WHERE id=? AND owner=?", arrayOf(session, owner)).use { it.moveToFirst() }
    check(authorized)
    val resultKeys = result.keys().asSequence().toSet()
    check(
      resultKeys == setOf("version", "accepted_ids", "replayed_ids", "rejected", "server_time") &&
        result.opt("version") == 2,
    )
    // Parsed only to validate; a malformed time throws.
    Instant.parse(result.getString("server_time"))

    val sent = batch.rows("items").map { it.getString("id") }.toSet()
    val accepted = result.stringList("accepted_ids") + result.stringList("replayed_ids")
    val codes = setOf("invalid-item", "source-mismatch", "id-conflict", "sequence-conflict", "invalid-time", "outside-work-plan", "attribution-unavailable", "clock-conflict")
    val rejected =
      result.rows("rejected").map { item ->
        val code = item.get("reason")
        check(item.keys().asSequence().toSet() == setOf("id", "reason") && code is String && code in codes)
        item.getString("id") to code
      }
    val ids = accepted + rejected.map { it.first }
    // No id may appear twice across accepted, replayed and rejected, and each must come from the
    // sent batch.
    check(ids.size == ids.toSet().size && sent.containsAll(ids)) {
      "V2 teslim onayı gönderilen kayıtlarla eşleşmiyor."
    }

    // Kabul edilen kayıtlar silinir, reddedilenler gerekçesiyle karantinaya alınır.
    for (id in accepted) {
      // Only items still pending are deleted, so a repeated acknowledgement changes nothing.
      db.execSQL(
        "DELETE FROM presence_items WHERE session=? AND id=? AND rejection IS NULL",
        arrayOf(session, id),
      )
    }
    for ((id, reason) in rejected) {
      db.execSQL(
        "UPDATE presence_items SET rejection=? WHERE session=? AND id=? AND rejection IS NULL",
        arrayOf(reason, session, id),
      )
    }
  }

  /**
   * Quarantines every pending item of the session; the trigger moves its counts.
   */
  fun quarantineExpired(session: String) {
    db.execSQL(
      "UPDATE presence_items SET rejection='delivery-window-expired' WHERE session=? AND rejection IS NULL",
      arrayOf(session),
    )
  }

  /**
   * Sums counts over the owner's sessions. The one-row-per-session keys stop the joins from double
   * counting, coalesce gives 0 when there are no totals rows, and the aggregate always returns a
   * row.
   */
  fun diagnostics(owner: String): Map<String, Any> =
    db.rawQuery(
      "SELECT coalesce(sum(t.pending),0),coalesce(sum(t.quarantined),0),\n" +
        "      count(f.session) FROM sessions s LEFT JOIN presence_totals t ON t.session=s.id\n" +
        "      LEFT JOIN presence_faults f ON f.session=s.id WHERE s.owner=?",
      arrayOf(owner),
    ).use {
      check(it.moveToFirst())
      mapOf(
        "presencePending" to it.getLong(0),
        "presenceQuarantined" to it.getLong(1),
        "presenceFaultedSessions" to it.getLong(2),
      )
    }

  companion object {
    /**
     * BLOCK is five minutes, MAX_BODY is 64 KiB and SHADOW_CAPACITY is 64 MiB.
     */
    const val BLOCK = 300_000L
    const val MAX_BODY = 64 * 1024
    private const val SHADOW_CAPACITY = 64L * 1024 * 1024
    /**
     * Kernel boot id, normalized through UUID, or a random id per process if unreadable. A stream
     * stored before a restart then never matches, so record closes it and finish ignores the
     * caller's wall time.
     */
    private val boot: String by lazy {
      runCatching { UUID.fromString(File("/proc/sys/kernel/random/boot_id").readText().trim()).toString() }
        .getOrElse { UUID.randomUUID().toString() }
    }

    /**
     * Requires the protocol version to be numerically 2 and installation_id to be a canonical
     * UUID.
     */
    fun enabled(config: JSONObject): Boolean {
      val version = config.opt("presence_protocol_version") as? Number
      if (version?.toDouble() != 2.0) return false
      return validUuid(config.optString("installation_id"))
    }

    /**
     * UUID.fromString accepts some non-canonical forms, so comparing the round trip ignoring case
     * rejects them.
     */
    private fun validUuid(value: String): Boolean = runCatching { UUID.fromString(value).toString().equals(value, true) }.getOrDefault(false)
  }
}
