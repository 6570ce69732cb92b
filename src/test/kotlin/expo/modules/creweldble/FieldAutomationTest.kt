/*
 * Runs the field receiver's automation against an in-process FieldServer whose plan holds one
 * enrollment with one shift. The flow is arm, poll, start or wait for the shift, capture MOKO
 * frames, upload, pause and resume from the notification, disconnect, and restore at boot. Each
 * test builds a FieldHarness, arms it and then steps time with await or advance, until the
 * server's received requests and the persisted automation state show the expected outcome.
 */
package expo.modules.creweldble

import android.app.NotificationManager
import android.content.Intent
import expo.modules.creweldble.FieldHarness.Companion.COMPANY
import expo.modules.creweldble.FieldHarness.Companion.OWNER
import expo.modules.creweldble.FieldHarness.Companion.SITE
import expo.modules.creweldble.FieldHarness.Companion.mokoInfo
import com.norrivel.app.newProcess
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FieldAutomationTest {
  /**
   * The enrollment id and 64-character token given to fieldArm must match the ones in the server
   * plan. The mismatched arm in automationWaitsBeforeAShiftAndADenialDisablesIt is refused.
   */
  private val enrollmentId = "0193d000-0000-4000-8000-0000000000e1"
  private val token = "e".repeat(64)

  /**
   * The shift's window is relative to now: startsIn = -60_000 began a minute ago, and 600_000
   * starts in ten minutes. lasts defaults to one hour. The only allowed identity is
   * moko:0A1B2C3D4E5F, which matches the frames that the tests advertise.
   */
  private fun plan(startsIn: Long, lasts: Long = 3_600_000, policy: JSONObject? = null): JSONObject {
    val now = System.currentTimeMillis()
    val shift = JSONObject().put("receiver_id", "44444444-4444-4444-8444-444444444444")
      .put("identities", JSONArray(listOf("moko:0A1B2C3D4E5F")))
      .put("starts_at", Instant.ofEpochMilli(now + startsIn).toString())
      .put("expires_at", Instant.ofEpochMilli(now + startsIn + lasts).toString())
    // Without a policy, location_policy is sent as JSON null rather than left out.
    return JSONObject().put("enrollments", JSONArray().put(JSONObject().put("id", enrollmentId).put("owner_id", OWNER)
      .put("company_id", COMPANY).put("site_id", SITE).put("installation_id", "66666666-6666-4666-8666-666666666666")
      .put("token", token).put("shifts", JSONArray().put(shift)).put("location_policy", policy ?: JSONObject.NULL)))
  }

  /**
   * Configures the module for the server's origin and scope, then arms the enrollment. The
   * services that this asks Android to start must be run by hand, because Robolectric only queues
   * them.
   */
  private fun FieldHarness.arm(id: String = enrollmentId) {
    call("fieldConfigure", server.origin, OWNER, COMPANY, SITE, "")
    call("fieldArm", mapOf("id" to id, "owner_id" to OWNER, "company_id" to COMPANY, "site_id" to SITE,
      "installation_id" to "66666666-6666-4666-8666-666666666666", "token" to token, "api" to server.origin), false)
    runStartedServices()
  }

  @Suppress("UNCHECKED_CAST")
  private fun FieldHarness.automation() = call("fieldAutomation", OWNER) as Map<String, Any?>

  /** The client has taken the answer to its last poll: the persisted request is cleared. */
  private fun FieldHarness.answered() = FieldBleSecrets(app).readAutomationState().active?.has("request_id") == false

  /**
   * single() assumes exactly one notification is showing.
   */
  private fun FieldHarness.notificationText() =
    app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification.extras.getString("android.text")

  @Test
  fun armedAutomationStartsTheShiftCapturesUploadsAndPausesFromTheNotification() {
    // The shift started a minute ago, so capture should begin right after arming.
    FieldHarness(plan(startsIn = -60_000)).use { field ->
      field.arm()
      field.await { field.snapshot(OWNER)["running"] == true }
      field.runStartedServices()
      field.await { field.automation()["status"] == "scanning" && field.answered() }
      // The first poll that carries an upload_token names the capture session. The server must
      // know a session under that request_id.
      val session = field.server.received("polls").first { it.has("upload_token") }.getString("request_id")
      assertEquals(session, field.server.session(session)!!.getString("id"))

      // An advertisement with the planned identity must turn into exactly one observation tagged
      // with that session.
      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      field.await { field.server.received("observations").isNotEmpty() }
      assertEquals(session, field.server.received("observations").single().getString("session_id"))
      field.await { field.server.received("polls").size >= 2 && field.answered() }
      assertEquals("scanning", field.automation()["status"])

      field.call("fieldFlush")
      field.await { field.automation()["status"] == "scanning" && field.notificationText() != null && field.answered() }
      assertEquals("Yakındaki personel etiketleri okunuyor.", field.notificationText())
      val open = field.app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification.contentIntent
      assertEquals("norrivel://saha-alici", shadowOf(open).savedIntent.dataString)
      // Sends the notification's STOP action straight to a new service instance. Capture becomes
      // paused for both the automation and the snapshot.
      Robolectric.buildService(FieldBleService::class.java, Intent(field.app, FieldBleService::class.java)
        .setAction(FieldBleService.STOP)).create().startCommand(0, 2)
      assertEquals("paused", field.automation()["status"])
      assertEquals("paused", field.snapshot(OWNER)["state"])
      assertEquals("Bu mesai duraklatıldı; sonraki mesai otomatik devam eder.", field.notificationText())

      // Resuming the same owner starts capture again while the shift is still on.
      field.call("fieldResume", OWNER)
      field.await { field.snapshot(OWNER)["running"] == true }
    }
  }

  @Test
  fun automationWaitsBeforeAShiftAndADenialDisablesIt() {
    // This shift starts in ten minutes, so arming should leave the automation waiting without
    // capturing.
    FieldHarness(plan(startsIn = 600_000)).use { field ->
      assertThrows(IllegalStateException::class.java) {
        field.call("fieldArm", mapOf("id" to enrollmentId, "owner_id" to OWNER, "company_id" to COMPANY, "site_id" to SITE,
          "installation_id" to OWNER, "token" to token.uppercase(), "api" to field.server.origin), false)
      }
      field.arm()
      field.await { field.automation()["status"] == "waiting" && field.server.received("polls").isNotEmpty() && field.answered() }
      // The shift starts in ten minutes; the client asks again within its 300 s bound.
      val polls = field.server.received("polls").size
      // Advancing 305 s passes the 300 s polling bound, so at least one more poll must reach the
      // server.
      field.advance(Duration.ofSeconds(305))
      field.await { field.server.received("polls").size > polls }
      assertEquals(0, field.snapshot(OWNER)["captured"])
      assertEquals("watching", field.snapshot(OWNER)["state"])
      assertEquals("Mesai bekleniyor; gözlem kaydedilmiyor.", field.notificationText())

      // Disconnecting sends a poll marked revoke. After that, arming the same enrollment is
      // refused.
      field.call("fieldDisconnect")
      field.await { field.server.received("polls").any { it.optBoolean("revoke") } }
      assertEquals(true, field.server.received("polls").last().optBoolean("revoke"))
      assertThrows(IllegalStateException::class.java) { field.arm() }
    }
  }

  @Test
  fun bootRestoresTheAutomationServiceOfAStoredEnrollment() {
    FieldHarness(plan(startsIn = 600_000)).use { field ->
      field.arm()
      field.await { field.automation()["status"] == "waiting" && field.answered() }
      // newProcess drops in-memory state, so the boot receiver can only rely on what was
      // persisted.
      newProcess()
      // Any action other than BOOT_COMPLETED starts no service.
      FieldBleBootReceiver().onReceive(field.app, Intent("android.intent.action.SOME_OTHER"))
      assertNull(shadowOf(field.app).nextStartedService)
      FieldBleBootReceiver().onReceive(field.app, Intent(Intent.ACTION_BOOT_COMPLETED))
      assertEquals(FieldBleService::class.java.name, shadowOf(field.app).nextStartedService.component!!.className)
    }
  }

  @Test
  fun thePilotOriginMovesToProductionAndAutomationKeepsRunning() {
    FieldHarness(plan(startsIn = 600_000)).use { field ->
      System.setProperty("norrivel.ble.pilotOrigin", field.server.origin)
      try {
        field.arm()
        field.await { field.automation()["status"] == "waiting" && field.answered() }
        field.call("fieldConfigure", "https://dashboard.example/", OWNER, COMPANY, SITE, "")
        assertEquals(true, field.automation()["enabled"])
        // The stored enrollment's api now points at the production origin, and the automation
        // stays enabled.
        assertTrue(FieldBleSecrets(field.app).readAutomationState().active!!.getString("api").startsWith("https://dashboard.example"))
      } finally {
        System.clearProperty("norrivel.ble.pilotOrigin")
      }
    }
  }

  @Test
  fun locationSharingAttachesAnInsideFixAndSendsToTheLocatedEndpoint() {
    // The polygon pairs are [longitude, latitude]: a square from 29.0 to 29.01 east and 41.0 to
    // 41.01 north, valid for one day. fix() below takes latitude first.
    val site = JSONObject().put("company_id", COMPANY).put("site_id", SITE).put("version", 1).put("location_status_version", 1)
      .put("valid_until", Instant.ofEpochMilli(System.currentTimeMillis() + 86_400_000).toString())
      .put("polygon", JSONArray("[[29.0,41.0],[29.01,41.0],[29.01,41.01],[29.0,41.01]]"))
    FieldHarness(plan(startsIn = -60_000, policy = site)).use { field ->
      field.arm()
      field.await { field.snapshot(OWNER)["running"] == true }
      field.runStartedServices()
      assertEquals("locating", (field.call("fieldSetLocation", OWNER, true) as Map<*, *>)["locationStatus"])

      fun fix(latitude: Double, longitude: Double) = shadowOf(field.app.getSystemService(android.location.LocationManager::class.java))
        .simulateLocation(android.location.Location("gps").apply {
          this.latitude = latitude; this.longitude = longitude; accuracy = 8f
          time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }).also { shadowOf(android.os.Looper.getMainLooper()).idle() }
      // This fix lies about 0.04 degrees past the square's far corner, so the status becomes
      // outside-site.
      fix(41.05, 29.05)
      assertEquals("outside-site", field.snapshot(OWNER)["locationStatus"])
      // The second fix is taken one second later on the looper's clock.
      field.advance(Duration.ofSeconds(1))
      // This is the square's centre, with 8 m accuracy, so the status becomes ready. The location
      // sent with the next upload carries this latitude.
      fix(41.005, 29.005)
      assertEquals("ready", field.snapshot(OWNER)["locationStatus"])
      field.advertise("C0:00:00:00:00:01", mokoInfo(0xFEAB, "0A1B2C3D4E5F"))
      field.await { field.server.received("locations").isNotEmpty() }
      assertEquals(41.005, field.server.received("locations").first().getDouble("latitude"), 1e-9)
      // Switching location sharing off returns the status to idle.
      assertEquals("idle", (field.call("fieldSetLocation", OWNER, false) as Map<*, *>)["locationStatus"])
    }
  }

  @Test
  fun aStartOutsideTheArmedScopeIsRefused() {
    // The server's plan names a different site than the one armed, so starting the shift is
    // refused with a scope error and capture never runs.
    val plan = plan(startsIn = -60_000)
    plan.getJSONArray("enrollments").getJSONObject(0).put("site_id", "99999999-9999-4999-8999-999999999999")
    FieldHarness(plan).use { field ->
      field.arm()
      field.await { field.automation()["error"] != "" }
      assertEquals("Yeni vardiya kapsamı doğrulanamadı.", field.automation()["error"])
      assertEquals(false, field.snapshot(OWNER)["running"])
    }
  }

  @Test
  fun theEndOfTheShiftStopsCapture() {
    // The shift began 10 s ago and lasts 14 s, so it ends 4 s from now.
    FieldHarness(plan(startsIn = -10_000, lasts = 14_000)).use { field ->
      field.arm()
      field.await { field.snapshot(OWNER)["running"] == true }
      field.runStartedServices()
      // Both clocks pass the shift's end: the wall clock (which Robolectric leaves real) and the elapsed one.
      Thread.sleep(4_000)
      field.advance(Duration.ofSeconds(5))
      // After the end, capture stops, and the automation goes back to waiting for the next shift
      // once its poll is answered.
      field.await { field.snapshot(OWNER)["running"] == false && field.automation()["status"] == "waiting" && field.answered() }
      assertEquals("watching", field.snapshot(OWNER)["state"])
    }
  }
}
