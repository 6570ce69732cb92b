/*
 * Runs the BLE field module end to end through FieldHarness against a stub server. Each test
 * configures the module with the server's origin, starts an activation made by `activation` and
 * prepared on the server by `plan`, and runs the services the start launched. It then feeds
 * advertisements and moves the harness clock. Results are read back from `snapshot` and from what
 * the server received. Uploads happen off the test thread, so the tests wait on server state with
 * `await` rather than asserting right after an advertisement.
 */
package expo.modules.creweldble

import expo.modules.creweldble.FieldHarness.Companion.COMPANY
import expo.modules.creweldble.FieldHarness.Companion.OWNER
import expo.modules.creweldble.FieldHarness.Companion.SITE
import expo.modules.creweldble.FieldHarness.Companion.TOKEN
import expo.modules.creweldble.FieldHarness.Companion.activation
import expo.modules.creweldble.FieldHarness.Companion.mokoInfo
import expo.modules.creweldble.FieldHarness.Companion.plan
import expo.modules.creweldble.FieldHarness.Companion.serviceData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldSessionTest {
  /**
   * Session id for the first activation in two of the tests; the other tests use their own ids
   * because a stopped session id cannot be started again.
   */
  private val session = "0193b1a2-0000-4000-8000-00000000a001"

  @Test
  fun manualSessionCapturesAllowedIdentitiesAndUploadsThem() {
    val identities = listOf("moko:0A1B2C3D4E5F", "kbeacon:BC5729000102", "kbeacon:C0A1B2C3D4E5")
    // Of the three allowed identities, only the third is reachable through the `ibeacon_aliases`
    // entry, which maps an iBeacon-style key to it.
    val activation = activation(session, identities, mapOf("ibeacon_aliases" to mapOf(
      "ibeacon:00000000-0000-0000-0000-000000000000:1:2" to "kbeacon:C0A1B2C3D4E5")))
    // `use` closes the harness and its server at the end of the block, even when an assertion
    // fails.
    FieldHarness(plan(activation)).use { field ->
      field.call("fieldConfigure", field.server.origin, OWNER, COMPANY, SITE, "")
      field.call("fieldStart", activation, TOKEN)
      // The services started by `fieldStart` run only when the harness runs them, and the state is
      // expected to read "scanning" only after this call.
      field.runStartedServices()
      assertEquals("scanning", field.snapshot(OWNER)["state"])

      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      field.advertise("C0:00:00:00:00:02", serviceData(0x2080, 0, 0, 1, 0, 1, 2))
      field.advertise("C0:00:00:00:00:03", byteArrayOf(26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + ByteArray(16) + byteArrayOf(0, 1, 0, 2, 0))
      // This identity is not in the activation's list, so the server should receive three
      // observations from these four advertisements, not four.
      field.advertise("C0:00:00:00:00:04", mokoInfo(0xFEAC, "FFEEDDCCBBAA"))
      // Uploads are asynchronous, so the test polls until the server holds all three observations.
      field.await { field.server.received("observations").size == 3 }

      assertEquals(identities.toSet(), field.server.received("observations").map { it.getString("identity") }.toSet())
      assertTrue(field.server.received("telemetry").isNotEmpty())
      // `queued` drops to 0 only after the server's acknowledgement is applied, which can come
      // after the observations arrive.
      field.await { field.snapshot(OWNER)["queued"] == 0 }
      val snapshot = field.snapshot(OWNER)
      assertEquals(3, snapshot["captured"])
      assertEquals(3, snapshot["acknowledged"])
      assertTrue((snapshot["lastSent"] as String).isNotEmpty())

      // A repeat of the same tag five seconds later must not count as a new capture, so `captured`
      // stays at 3.
      field.advance(Duration.ofSeconds(5))
      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      assertEquals(3, field.snapshot(OWNER)["captured"])

      // The bound address's telemetry: a baseline, then advancing counters give a reading.
      fun telemetry(count: Int) = serviceData(0xFEAA, 0x20, 0, 0x0B, 0xB8, 0, 0, 0, 0, 0, count, 0, 0, 0, count)
      // Address 01 was first seen as the moko identity, so the telemetry frames below attach to
      // that identity and yield a fourth capture carrying the 3000 mV battery reading.
      field.advance(Duration.ofSeconds(16))
      field.advertise("C0:00:00:00:00:01", telemetry(1))
      field.advance(Duration.ofSeconds(1))
      field.advertise("C0:00:00:00:00:01", telemetry(2))
      assertEquals(4, field.snapshot(OWNER)["captured"])
      field.await { field.server.received("observations").size == 4 }
      assertEquals(3000, field.server.received("observations").last().getInt("battery_mv"))
      // Turning location on returns a map whose status asks for a boundary.
      assertEquals("boundary-required", (field.call("fieldSetLocation", OWNER, true) as Map<*, *>)["locationStatus"])
    }
  }

  @Test
  fun rejectedUploadsKeepReadingsQueuedAndA403StopsCapture() {
    val denied = activation("0193b1a2-0000-4000-8000-00000000a002", listOf("moko:0A1B2C3D4E5F"))
    val closed = activation("0193b1a2-0000-4000-8000-00000000a003", listOf("moko:0A1B2C3D4E5F"))
    // Both activations are planned up front so the server knows each id before it is started.
    FieldHarness(plan(denied, closed)).use { field ->
      field.call("fieldConfigure", field.server.origin, OWNER, COMPANY, SITE, "")
      // The server rejects this all-zero token, so the upload fails and the reading stays queued.
      field.call("fieldStart", denied, "0".repeat(64))
      field.runStartedServices()
      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      // Waits for the error text to be set, because the failed upload completes off the test
      // thread.
      field.await { field.snapshot(OWNER)["uploadError"] != "" }
      assertEquals("Alıcının gönderim yetkisini kontrol edip yeni oturum başlatın.", field.snapshot(OWNER)["uploadError"])
      assertEquals(1, field.snapshot(OWNER)["queued"])
      assertTrue(field.server.received("observations").isEmpty())

      // The session is closed on the server before it starts, so the module stops on its own once
      // it contacts the server.
      field.server.closeSession(closed["id"] as String)
      field.call("fieldStart", closed, TOKEN)
      field.runStartedServices()
      field.await { field.snapshot(OWNER)["running"] == false }
      assertEquals("stopped", field.snapshot(OWNER)["state"])
    }
  }

  @Test
  fun sessionPausesStopsExpiresAndDisconnects() {
    val first = activation(session, listOf("moko:0A1B2C3D4E5F"))
    // This activation expires 20 s after creation, and the harness clock later moves 25 s to pass
    // that point.
    val short = activation("0193b1a2-0000-4000-8000-00000000a004", listOf("moko:0A1B2C3D4E5F"),
      mapOf("expires_at" to java.time.Instant.ofEpochMilli(System.currentTimeMillis() + 20_000).toString()))
    FieldHarness(plan(first, short)).use { field ->
      field.call("fieldConfigure", field.server.origin, OWNER, COMPANY, SITE, "")
      field.call("fieldStart", first, TOKEN)
      field.runStartedServices()
      // Stopping reports a pause lasting until the activation's own `expires_at`.
      val paused = field.call("fieldStop", OWNER) as Map<*, *>
      assertEquals("stopped", paused["state"])
      assertEquals(first["expires_at"], paused["pausedUntil"])
      // Starting a stopped activation again is refused with this message.
      assertEquals("Yeni alıcı oturumu başlatın.",
        org.junit.Assert.assertThrows(IllegalStateException::class.java) { field.call("fieldStart", first, TOKEN) }.message)

      field.call("fieldStart", short, TOKEN)
      field.runStartedServices()
      assertEquals(true, field.snapshot(OWNER)["running"])
      field.advance(Duration.ofSeconds(25))
      assertEquals(false, field.snapshot(OWNER)["running"])
      // Suspending after expiry still reports "stopped", with no error.
      assertEquals("stopped", (field.call("fieldSuspend", OWNER) as Map<*, *>)["state"])

      // After disconnecting, a different owner configures and sees zero counters and no receiver
      // id, so nothing from the earlier session carries over.
      field.call("fieldDisconnect")
      val later = "55555555-5555-4555-8555-555555555555"
      field.call("fieldConfigure", field.server.origin, later, COMPANY, SITE, "")
      assertEquals(listOf(0, 0, ""), field.snapshot(later).let { listOf(it["captured"], it["queued"], it["receiverId"]) })
    }
  }

  @Test
  fun presenceShadowReachesThePresenceEndpointsAndIsAcknowledged() {
    // The presence fields opt this session into the presence shadow, so its events, blocks and
    // health items go to the presence endpoint.
    val activation = activation("0193b1a2-0000-4000-8000-00000000a005", listOf("moko:0A1B2C3D4E5F"), mapOf(
      "presence_protocol_version" to 2, "installation_id" to "66666666-6666-4666-8666-666666666666",
      "presence_epoch_anchor_version" to 1))
    FieldHarness(plan(activation)).use { field ->
      field.call("fieldConfigure", field.server.origin, OWNER, COMPANY, SITE, "")
      field.call("fieldStart", activation, TOKEN)
      field.runStartedServices()
      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      // Suspending closes the presence epoch, which should produce the "end" event.
      field.call("fieldSuspend", OWNER)
      field.await {
        // `optString` gives an empty string when an item has no `event_type`, so blocks show up as
        // "block:".
        val kinds = field.server.received("presence").map { it.getString("kind") + ":" + it.optString("event_type") }
        "event:end" in kinds && "block:" in kinds && field.snapshot(OWNER)["presencePending"] == 0L
      }
      val items = field.server.received("presence")
      assertTrue(items.any { it.getString("kind") == "event" && it.getString("event_type") == "first" })
      assertTrue(items.any { it.getString("kind") == "health" && it.has("scan_evidence") })
      assertTrue(items.any { it.optBoolean("epoch_start") })
      assertEquals(0L, field.snapshot(OWNER)["presenceQuarantined"])
    }
  }
}
