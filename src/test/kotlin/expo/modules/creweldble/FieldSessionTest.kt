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
  private val session = "0193b1a2-0000-4000-8000-00000000a001"

  @Test
  fun manualSessionCapturesAllowedIdentitiesAndUploadsThem() {
    val identities = listOf("moko:0A1B2C3D4E5F", "kbeacon:BC5729000102", "kbeacon:C0A1B2C3D4E5")
    val activation = activation(session, identities, mapOf("ibeacon_aliases" to mapOf(
      "ibeacon:00000000-0000-0000-0000-000000000000:1:2" to "kbeacon:C0A1B2C3D4E5")))
    FieldHarness(plan(activation)).use { field ->
      field.call("fieldConfigure", field.server.origin, OWNER, COMPANY, SITE, "")
      field.call("fieldStart", activation, TOKEN)
      field.runStartedServices()
      assertEquals("scanning", field.snapshot(OWNER)["state"])

      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      field.advertise("C0:00:00:00:00:02", serviceData(0x2080, 0, 0, 1, 0, 1, 2))
      field.advertise("C0:00:00:00:00:03", byteArrayOf(26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + ByteArray(16) + byteArrayOf(0, 1, 0, 2, 0))
      field.advertise("C0:00:00:00:00:04", mokoInfo(0xFEAC, "FFEEDDCCBBAA"))
      field.await { field.server.received("observations").size == 3 }

      assertEquals(identities.toSet(), field.server.received("observations").map { it.getString("identity") }.toSet())
      assertTrue(field.server.received("telemetry").isNotEmpty())
      field.await { field.snapshot(OWNER)["queued"] == 0 }
      val snapshot = field.snapshot(OWNER)
      assertEquals(3, snapshot["captured"])
      assertEquals(3, snapshot["acknowledged"])
      assertTrue((snapshot["lastSent"] as String).isNotEmpty())

      field.advance(Duration.ofSeconds(5))
      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      assertEquals(3, field.snapshot(OWNER)["captured"])
    }
  }
}
