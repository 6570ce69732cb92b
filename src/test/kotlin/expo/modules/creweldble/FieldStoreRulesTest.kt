/*
 * Tests FieldBleQueue and FieldBleSecrets directly, without the module or a server. The queue's
 * `start` checks the session's shape before it will record. `record` fills a bounded store, and
 * `pending` and `acknowledge` hand batches out and check the server's answers against them.
 * `pendingPresence` and `acknowledgePresence` do the same for the presence shadow. Queues in these
 * tests share one folder under noBackupFilesDir, and the migration test relies on a new queue
 * reading the files already there.
 */
package expo.modules.creweldble

import com.norrivel.stubs.AndroidKeyStoreProvider
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of the receiver's outbox, its presence shadow and its secrets. */
@RunWith(RobolectricTestRunner::class)
class FieldStoreRulesTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val owner = "11111111-1111-4111-8111-111111111111"
  /**
   * A getter, so the File is built again on each use; the path stays the same.
   */
  private val folder get() = File(app.noBackupFilesDir, "outbox-test")

  /**
   * Builds a session that started a second ago and ends `lasts` ms from now, one hour by default,
   * with every id set to `owner`. `extra` is applied last and can override any key.
   */
  private fun config(id: String, identities: List<String> = listOf("moko:0A1B2C3D4E5F"), lasts: Long = 3_600_000, extra: Map<String, Any> = emptyMap()) =
    JSONObject().put("id", id).put("owner_id", owner).put("company_id", owner).put("site_id", owner).put("receiver_id", owner)
      .put("identities", JSONArray(identities)).put("starts_at", Instant.ofEpochMilli(System.currentTimeMillis() - 1_000).toString())
      .put("expires_at", Instant.ofEpochMilli(System.currentTimeMillis() + lasts).toString()).apply { extra.forEach { (k, v) -> put(k, v) } }

  private val reading = FieldBleReading("moko:0A1B2C3D4E5F", 3300)

  @Test
  fun queueStartRefusesInvalidSessionsAndReusedIds() {
    val queue = FieldBleQueue(folder)
    val id = "0193e000-0000-4000-8000-000000000001"
    // An identity in lowercase hex is refused.
    assertThrows(IllegalStateException::class.java) { queue.start(config(id, listOf("moko:0a1b2c3d4e5f"))) }
    // 43,200,000 ms is 12 hours; a session 5 s longer than that is refused here, but the same
    // length is accepted below once `schedule_id` is present.
    assertThrows(IllegalStateException::class.java) { queue.start(config(id, lasts = 43_200_000 + 5_000)) }
    // A session that has already expired is refused.
    assertThrows(IllegalStateException::class.java) { queue.start(config(id, lasts = -500)) }
    // The earlier refusals did not use up this id, so the same id starts here.
    queue.start(config(id, lasts = 43_200_000 + 5_000, extra = mapOf("schedule_id" to owner)))
    // After a successful start, the id cannot be started again.
    assertEquals("Yeni alıcı oturumu başlatın.", assertThrows(IllegalStateException::class.java) { queue.start(config(id)) }.message)
  }

  @Test
  fun storeKeepsItsCapacityAndAcknowledgementsMustMatchTheBatch() {
    // A capacity of 1 lets the second `record` below overflow.
    val queue = FieldBleQueue(folder, capacity = 1)
    queue.start(config("0193e000-0000-4000-8000-000000000002"))
    queue.setState("scanning")
    val now = System.currentTimeMillis()
    // `record` returns true when the reading is stored.
    assertTrue(queue.record(reading, now, 0, -60, true))
    // The store is already full, so the second reading throws, and `captureOverflow` counts it as
    // 1.
    assertThrows(IllegalStateException::class.java) { queue.record(FieldBleReading("moko:0A1B2C3D4E5F", null), now, 20_000, -60, true) }
    assertEquals(1L, queue.snapshot(owner)["captureOverflow"])
    // Another session cannot start while this one still holds an unacknowledged reading.
    assertThrows(IllegalStateException::class.java) { queue.start(config("0193e000-0000-4000-8000-000000000003")) }

    val batch = queue.pending(owner)!!
    val sent = batch.getJSONArray("observations").getJSONObject(0).getString("id")
    // Builds a server answer: accepted ids, ignored entries with a reason, and the server time.
    fun answer(accepted: List<String>, ignored: List<String>) = JSONObject().put("accepted_ids", JSONArray(accepted))
      .put("ignored", JSONArray(ignored.map { JSONObject().put("id", it).put("reason", "duplicate") })).put("server_time", Instant.now().toString())
    // An id that is both accepted and ignored is refused.
    assertThrows(IllegalStateException::class.java) { queue.acknowledge(owner, batch, answer(listOf(sent), listOf(sent))) }
    // An accepted id that is not in the batch is refused.
    assertThrows(IllegalStateException::class.java) { queue.acknowledge(owner, batch, answer(listOf("0193e000-0000-4000-8000-0000000000ff"), emptyList())) }
    // An answer for another owner is refused, even when its ids match.
    assertThrows(IllegalStateException::class.java) { queue.acknowledge("22222222-2222-4222-8222-222222222222", batch, answer(listOf(sent), emptyList())) }
    // Only a matching answer moves the reading from queued to acknowledged, giving 0 and 1.
    queue.acknowledge(owner, batch, answer(listOf(sent), emptyList()))
    assertEquals(listOf(0, 1), queue.snapshot(owner).let { listOf(it["queued"], it["acknowledged"]) })
  }

  @Test
  fun outboxFilesOfTheEarlierVersionMigrateOnceAndAChangedFileIsRefused() {
    val id = "0193e000-0000-4000-8000-000000000004"
    // A single pending row in the older file layout. Its count of 1 shows up as `queued` after
    // migration, while `captured` keeps the saved value of 3.
    val row = JSONObject().put("id", "0193e000-0000-8000-8000-000000000001").put("identity", "moko:0A1B2C3D4E5F")
      .put("observed_at", Instant.now().toString())
    val saved = JSONObject().put("config", config(id)).put("pending", JSONArray().put(row)).put("captured", 3)
      .put("acknowledged", 1).put("ignored", 1).put("state", "stopped").put("terminalAck", false)
    folder.mkdirs()
    File(folder, "$id.json").writeText(saved.toString())
    assertEquals(listOf(1, 3), FieldBleQueue(folder).snapshot(owner).let { listOf(it["queued"], it["captured"]) })
    // A second queue over the migrated folder must not migrate or throw again.
    FieldBleQueue(folder)
    // Changing the old file after migration makes the next queue refuse to load, with this
    // message, and leave the files in place.
    File(folder, "$id.json").writeText(saved.put("captured", 4).toString())
    assertEquals("Eski ölçüm dosyası taşınma sonrasında değişmiş; kayıtlar korundu.",
      assertThrows(IllegalStateException::class.java) { FieldBleQueue(folder) }.message)
  }

  @Test
  fun presenceShadowSealsBlocksAndReportsFirstLostRecoveredAndEnd() {
    val queue = FieldBleQueue(folder)
    val id = "0193e000-0000-4000-8000-000000000005"
    val two = listOf("moko:0A1B2C3D4E5F", "moko:111111111111")
    // Two identities with presence protocol 2 turn on the presence shadow.
    queue.start(config(id, two, extra = mapOf("presence_protocol_version" to 2, "installation_id" to owner)))
    queue.setState("scanning")
    val start = System.currentTimeMillis()
    // Both tags are seen within the first second. The second tag is seen again at +200 s and the
    // first only at +400 s, so each one is lost in the gaps, and only the first is recovered
    // before `stop`.
    queue.record(FieldBleReading(two[0], null), start, 1_000, -60, true)
    queue.record(FieldBleReading(two[1], null), start + 1_000, 2_000, -60, true)
    queue.record(FieldBleReading(two[1], null), start + 200_000, 201_000, -60, true)
    queue.record(FieldBleReading(two[0], null), start + 400_000, 401_000, -60, true)
    queue.stop()
    // Drains the shadow by acknowledging every item of each batch as accepted. The sequence ends
    // when `pendingPresence` returns null, and all drained items are collected in order.
    val items = generateSequence { queue.pendingPresence(owner)?.also { batch ->
      queue.acknowledgePresence(owner, batch, JSONObject().put("version", 2).put("replayed_ids", JSONArray()).put("rejected", JSONArray())
        .put("server_time", Instant.now().toString()).put("accepted_ids", JSONArray((0 until batch.getJSONArray("items").length())
          .map { batch.getJSONArray("items").getJSONObject(it).getString("id") }))) } }
      .flatMap { batch -> (0 until batch.getJSONArray("items").length()).map { batch.getJSONArray("items").getJSONObject(it) } }.toList()
    val events = items.filter { it.getString("kind") == "event" }.map { it.getString("event_type") + ":" + it.getString("identity").takeLast(2) }
    // The tag still lost when the epoch closes ends with its "lost" event alone.
    assertEquals(listOf("first:5F", "first:11", "lost:5F", "lost:11", "recovered:5F", "end:5F"), events)
    val blocks = items.filter { it.getString("kind") == "block" }
    assertTrue(blocks.size >= 2)
    // Block sequence numbers run 1, 2, 3 and so on, with no gap or repeat.
    assertEquals((1..blocks.size).map { it.toLong() }, blocks.map { it.getLong("sequence") })
    assertEquals(0L, queue.snapshot(owner)["presencePending"])
  }

  @Test
  fun secretsOpenOnlyUnderTheirOwnerAndSession() {
    // Installs the keystore provider stub so FieldBleSecrets can use the Android keystore on this
    // JVM.
    AndroidKeyStoreProvider.install()
    val secrets = FieldBleSecrets(app)
    val session = "0193e000-0000-4000-8000-000000000006"
    val other = "0193e000-0000-4000-8000-000000000007"
    secrets.save(owner, session, "https://api.example/x", "b".repeat(64))
    assertEquals("b".repeat(64), secrets.read(owner, session).getString("token"))
    val grants = File(app.noBackupFilesDir, "ble-grants")
    // Copies the owner/session grant file under another session's name. Reading it then fails the
    // AEAD tag check, so a grant opens only under the pair it was saved for.
    File(grants, "$owner-$session").copyTo(File(grants, "$owner-$other"))
    assertThrows(javax.crypto.AEADBadTagException::class.java) { secrets.read(owner, other) }
    // Saving a different token for a pair that already has one throws.
    assertThrows(IllegalStateException::class.java) { secrets.save(owner, session, "https://api.example/x", "B".repeat(64)) }
  }
}
