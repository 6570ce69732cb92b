/*
 * Unit-tests the pure rules beneath the field receiver, without Android. The rules are: binding
 * addresses to identities and filtering telemetry, KBeacon serials and aliases, upload and health
 * pacing, event-id layout, clock-sample error, site-polygon classification, endpoint and
 * origin-move checks, and the queue of revocations with its retries. Each test walks one object
 * through a sequence of inputs whose expected results show the rule's thresholds.
 */
package expo.modules.creweldble

import com.kkmcn.kbeaconlib2.KBAdvPackage.NorrivelSystemPacket
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the field receiver's jobs rest on. */
class FieldRulesTest {
  /**
   * These are the 128-bit forms of the 16-bit UUIDs 0xFEAB and 0xFEAA, which resolve() takes as
   * map keys.
   */
  private val feab = "0000feab-0000-1000-8000-00805f9b34fb"
  private val feaa = "0000feaa-0000-1000-8000-00805f9b34fb"

  private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()
  private fun hex(id: String) = id.chunked(2).map { it.toInt(16) }.toIntArray()
  /**
   * A MOKO info frame with 0x0CE4 = 3300 mV, which is the voltage the first reading reports.
   */
  private fun moko(id: String) = bytes(0x40, 0, 0, 0x0C, 0xE4, 0, 0, *hex(id), 0, 0)
  /**
   * A telemetry frame with millivolts big-endian at bytes 2..3, count at byte 9 and ticks at byte
   * 13. Each of these is one byte here, so values go up to 255.
   */
  private fun tlm(count: Int, ticks: Int, millivolts: Int = 3100) =
    bytes(0x20, 0, millivolts shr 8, millivolts and 0xff, 0, 0, 0, 0, 0, count, 0, 0, 0, ticks)

  @Test
  fun identityBindsAddressesAndAcceptsOnlyAdvancingTelemetry() {
    val id = "moko:0A1B2C3D4E5F"
    val identity = FieldBleIdentity().apply { reset(setOf(id, "moko:111111111111")) }
    // Address A becomes bound to the identity through its info frame.
    assertEquals(FieldBleReading(id, 3300), identity.resolve("A", mapOf(feab to moko("0A1B2C3D4E5F")), 0))
    // An identity outside the reset set is dropped as not-allocated.
    assertNull(identity.resolve("B", mapOf(feab to moko("FFEEDDCCBBAA")), 0))
    assertEquals("not-allocated", identity.reason)

    // On bound address A, at 1 000 to 4 000 ms: the first telemetry frame only sets a baseline.
    // The next, with count 2 after 1, yields a reading with the frame's 3100 mV. The same count
    // with new ticks is a duplicate, and a lower count is a regression.
    val steps = listOf(tlm(1, 1) to "tlm-baseline", tlm(2, 2) to "bound-tlm", tlm(2, 3) to "tlm-duplicate", tlm(1, 4) to "tlm-regressed")
    val readings = steps.mapIndexed { index, (frame, reason) ->
      identity.resolve("A", mapOf(feaa to frame), 1_000L * (index + 1)).also { assertEquals(reason, identity.reason) }
    }
    assertEquals(listOf(null, FieldBleReading(id, 3100), null, null), readings)
    // After the regression, A no longer resolves to an identity.
    assertNull(identity.resolve("A", mapOf(feaa to tlm(5, 5)), 5_000))
    assertEquals("unidentified", identity.reason)

    identity.resolve("A", mapOf(feab to moko("0A1B2C3D4E5F")), 10_000)
    // 600 001 ms after rebinding, the binding has expired, so a bound address lasts at most 600
    // 000 ms without an info frame.
    assertNull(identity.resolve("A", mapOf(feaa to tlm(9, 9)), 10_000 + 600_001))
    assertEquals("identity-expired", identity.reason)

    // Once address C has shown two different identities, it stays unresolved even for the first
    // identity, with reason identity-conflict.
    identity.resolve("C", mapOf(feab to moko("0A1B2C3D4E5F")), 0)
    assertNull(identity.resolve("C", mapOf(feab to moko("111111111111")), 1))
    assertNull(identity.resolve("C", mapOf(feab to moko("0A1B2C3D4E5F")), 2))
    assertEquals("identity-conflict", identity.reason)
  }

  @Test
  fun kbeaconFramesGiveSerialsAndAliases() {
    // In an 11-byte system frame, bytes 3..8 become the serial. Ten bytes, a first byte other than
    // 0x22, or null all give null.
    val system = bytes(0x22, 1, 90, 0xC0, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 1, 2)
    assertEquals("C0A1B2C3D4E5", NorrivelSystemPacket.serial(system))
    assertNull(NorrivelSystemPacket.serial(system.copyOf(10)))
    assertNull(NorrivelSystemPacket.serial(bytes(0x21, *IntArray(10))))
    assertNull(NorrivelSystemPacket.serial(null))

    val zero = bytes(0x22, 1, 90, 0, 0, 0, 0, 0, 0, 1, 2)
    val apple = bytes(0x02, 0x15, *IntArray(16), 0, 1, 0, 2, 0xC5)
    val aliases = mapOf("ibeacon:00000000-0000-0000-0000-000000000000:1:2" to "kbeacon:BC5729ABCDEF")
    // Three readings come out: the system serial, one from the second and third arguments, and the
    // alias that the fourth frame's major 1 and minor 2 map to.
    assertEquals(
      listOf("kbeacon:C0A1B2C3D4E5", "kbeacon:BC5729000102", "kbeacon:BC5729ABCDEF"),
      KBeaconReading.decode(system, zero, bytes(0, 0, 1, 0, 1, 2), apple, aliases).map { it.identity })
    // With no system frames and no aliases, no reading is produced.
    assertEquals(emptyList<FieldBleReading>(), KBeaconReading.decode(null, null, bytes(0, 1, 1, 0, 1, 2), apple, emptyMap()))
  }

  @Test
  fun uploadPolicyBatchesRowsAndResendsHealthOnChange() {
    val policy = FieldBleUploadPolicy()
    // A session with nothing acknowledged has no delay. An acknowledgement at t=10 opens a 5 s
    // window: the delay is 5 at t=10 and 2 at t=13. The fifth argument being true, a "stopped"
    // state or a different session each bring the delay back to 0.
    assertEquals(0.0, policy.delay("s", "scanning", true, false, false, 10.0), 0.0)
    policy.acknowledged("s", "scanning", false, "sig", true, 10.0)
    assertEquals(5.0, policy.delay("s", "scanning", true, false, false, 10.0), 0.0)
    assertEquals(2.0, policy.delay("s", "scanning", true, false, false, 13.0), 0.0)
    assertEquals(0.0, policy.delay("s", "scanning", true, false, true, 13.0), 0.0)
    assertEquals(0.0, policy.delay("s", "stopped", false, false, false, 13.0), 0.0)
    assertTrue(policy.delay("other", "scanning", false, false, false, 13.0) == 0.0)
    policy.acknowledged("s", "scanning", false, null, false, 14.0)
    // After the acknowledgement at 14 with the third flag false, the delay becomes infinite until
    // something changes.
    assertEquals(Double.POSITIVE_INFINITY, policy.delay("s", "scanning", false, false, false, 14.0), 0.0)

    // Health with the same signature is due 30 s after the acknowledgement at 10 that carried
    // "sig": not at 39, but at 40. A false flag or a changed signature makes it due at once.
    assertFalse(policy.healthDue("s", "scanning", "sig", true, 39.0))
    assertTrue(policy.healthDue("s", "scanning", "sig", false, 11.0))
    assertTrue(policy.healthDue("s", "scanning", "changed", true, 11.0))
    assertTrue(policy.healthDue("s", "scanning", "sig", true, 40.0))
  }

  @Test
  fun eventIdsCarryTimeVersionAndIdentityBucket() {
    // The top 48 bits of the UUID hold the millisecond time, the version nibble is 8, and the low
    // 12 bits of the most significant half hold the identity's bucket.
    val id = UUID.fromString(FieldBleEventID.make("moko:0A1B2C3D4E5F", 1_700_000_000_123))
    assertEquals(1_700_000_000_123, id.mostSignificantBits ushr 16)
    assertEquals(8L, (id.mostSignificantBits shr 12) and 0xf)
    assertEquals(FieldBleEventID.bucket("moko:0A1B2C3D4E5F").toLong(), id.mostSignificantBits and 0xfff)
    assertEquals(0xdc5, FieldBleEventID.bucket(""))
    // A negative time is stored as 0 rather than wrapping.
    assertEquals(0L, UUID.fromString(FieldBleEventID.make("x", -5)).mostSignificantBits ushr 16)
  }

  @Test
  fun clockSamplesBoundTheirError() {
    // This sample has an error of 53 ms. A 10 001 ms round trip is rejected, and so is a sample
    // whose last two arguments disagree (3 000 against 500).
    val sample = FieldBleClockSample.measure(51, 0, 0, 101, 101)!!
    assertEquals(53, sample.error)
    assertNull(FieldBleClockSample.measure(0, 0, 0, 10_001, 10_001))
    assertNull(FieldBleClockSample.measure(0, 0, 0, 3_000, 500))
    // The error grows from 53 to 56 after 25 000 ms. No value is given before the sample, past 300
    // 000 ms after it, or when the two clock readings disagree.
    assertEquals(56L, sample.uncertainty(101 + 25_000, 101 + 25_000))
    assertNull(sample.uncertainty(100, 100))
    assertNull(sample.uncertainty(101 + 300_001, 101 + 300_001))
    assertNull(sample.uncertainty(101 + 5_000, 101 + 2_000))
  }

  @Test
  fun boundaryClassifiesFixesAgainstTheSitePolygon() {
    fun policy(polygon: String, version: Int = 1) = JSONObject().put("polygon", JSONArray(polygon)).put("version", version)
      .put("valid_until", "2030-01-01T00:00:00Z")
    // The polygon is [longitude, latitude] pairs, while classify takes latitude, then longitude,
    // then accuracy in metres.
    val site = FieldBleBoundary.parse(policy("[[29.0,41.0],[29.01,41.0],[29.01,41.01],[29.0,41.01]]"))!!
    assertEquals("inside", site.classify(41.005, 29.005, 10.0))
    assertEquals("outside", site.classify(41.05, 29.05, 10.0))
    // 41.0001 is about 11 m inside the southern edge, so a 20 m accuracy makes the fix uncertain.
    // A 101 m accuracy is uncertain even at the centre.
    assertEquals("uncertain", site.classify(41.0001, 29.005, 20.0))
    assertEquals("uncertain", site.classify(41.005, 29.005, 101.0))
    // A polygon with a repeated vertex still parses, but it classifies every fix as uncertain.
    // Fewer than three points, a latitude of 86, or version 0 are refused with null.
    assertEquals("uncertain", FieldBleBoundary.parse(policy("[[29.0,41.0],[29.0,41.0],[29.01,41.01]]"))!!.classify(41.005, 29.005, 1.0))
    assertNull(FieldBleBoundary.parse(policy("[[29.0,41.0],[29.01,41.0]]")))
    assertNull(FieldBleBoundary.parse(policy("[[29.0,86.0],[29.01,41.0],[29.0,41.01]]")))
    assertNull(FieldBleBoundary.parse(policy("[[29.0,41.0],[29.01,41.0],[29.0,41.01]]", version = 0)))
  }

  @Test
  fun endpointsAndTheOriginMoveFollowTheirConditions() {
    assertEquals("https://api.example/api/v1/ble-background-observations", FieldBleHttp.endpoint("https://api.example/"))
    assertEquals("http://127.0.0.1:8080/api/v1/ble-background-observations", FieldBleHttp.endpoint("http://127.0.0.1:8080"))
    FieldBleHttp.endpoint("http://10.1.2.3")
    listOf("http://api.example", "https://api.example/v2", "https://api.example?x=1", "https://u@api.example", "ftp://127.0.0.1")
      .forEach { assertThrows(IllegalStateException::class.java) { FieldBleHttp.endpoint(it) } }

    val scope = JSONObject().put("owner_id", "o").put("company_id", "c").put("site_id", "s").put("api", "http://192.168.1.108:3012/")
    assertEquals("https://dashboard.example", FieldBleHttp.migrateOrigin(scope, "o", "c", "s", "https://dashboard.example")!!.getString("api"))
    assertEquals("http://192.168.1.108:3012/", scope.getString("api"))
    assertNull(FieldBleHttp.migrateOrigin(scope, "other", "c", "s", "https://dashboard.example"))
    assertNull(FieldBleHttp.migrateOrigin(scope, "o", "c", "s", "https://elsewhere.example"))
    assertNull(FieldBleHttp.migrateOrigin(JSONObject(scope.toString()).put("api", "https://api.example"), "o", "c", "s", "https://dashboard.example"))
  }

  @Test
  fun automationStateQueuesRevocationsAndFinishesThemOnlyWhenConfirmed() {
    val token = "a".repeat(64)
    fun enrollment(id: String) = JSONObject().put("id", id).put("token", token).put("api", "https://api.example")
    val first = "0193d000-0000-4000-8000-0000000000f1"
    val state = FieldBleAutomationState()
    // An empty state has no record to persist.
    assertNull(state.record())
    state.active = enrollment(first)
    // Retiring twice leaves one revocation, and the record's version is 2.
    state.retire(); state.retire()
    val record = state.record()!!
    assertEquals(2, record.getInt("version"))
    assertEquals(1, record.getJSONArray("revocations").length())
    assertTrue(first in FieldBleAutomationState(record))
    // Built from a bare enrollment object, the state takes it as the active enrollment.
    assertEquals(enrollment(first).toString(), FieldBleAutomationState(enrollment(first)).active.toString())

    // After prepare at 1 000, the next request is held for 30 000 ms. A clock reading far before
    // the prepare, -400 000, releases it at once. A second prepare doubles the wait, so retry_at
    // is 61 000.
    val request = state.next(0)!!.getString("request_id")
    state.prepare(request, 1_000)
    assertNull(state.next(1_000 + 29_999))
    assertNotNull(state.next(1_000 + 30_000))
    assertNotNull(state.next(-400_000))
    state.prepare(request, 1_000)
    assertEquals(1_000 + 60_000L, state.record()!!.getJSONArray("revocations").getJSONObject(0).getLong("retry_at"))

    // A 500 error or a 200 answer with "keep" leaves the revocation queued. Only a 403 with
    // ACCESS_DENIED removes it.
    state.finish(request, 500, null)
    state.finish(request, 200, JSONObject().put("action", "keep"))
    assertTrue(first in state)
    state.finish(request, 403, JSONObject().put("code", "ACCESS_DENIED"))
    assertFalse(first in state)
    // An enrollment whose token is not 64 characters is refused when the state is built.
    assertThrows(IllegalStateException::class.java) { FieldBleAutomationState(enrollment(first).put("token", "short")) }
  }
}
