/*
 * Follows an incoming call from an FCM data push through NorrivelMessagingService and Calls into a
 * Telecom Connection and the NorrivelCallService notification. Each action reaches JavaScript as
 * an event on the "NorrivelCalling" "call" listener, which the tests collect in `events`. A
 * decline posts to the FieldServer stub. The last test covers push tokens being held until a
 * listener exists, and the crash record. Work posted to the main looper runs only when the tests
 * idle it, so they idle it after each push or action.
 */
package expo.modules.creweldcalling

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import com.google.firebase.messaging.RemoteMessage
import com.norrivel.app.host
import com.norrivel.app.launchApp
import com.norrivel.stubs.FieldServer
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val server = FieldServer(JSONObject())
  private val events = mutableListOf<Map<String, Any?>>()
  private val recipient = "77777777-7777-4777-8777-777777777777"
  private val capability = "c".repeat(64)

  @Before
  fun app() {
    launchApp()
    // ALLOW_ALL makes Robolectric's TelecomManager accept the incoming calls that the code adds.
    shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
    // Turns incoming calls on for `recipient`, with the stub server as the API origin, so the
    // offers below are addressed to this user.
    app.host.call("NorrivelCalling", "configure", true, recipient, server.origin)
    app.host.addListener("NorrivelCalling", "call") { events += it }
  }

  @After
  fun server() = server.close()

  /**
   * Builds a new messaging service for each push, delivers the data as a RemoteMessage and idles
   * the main looper so the work it posted runs before returning.
   */
  private fun push(vararg data: Pair<String, String>) {
    val service = Robolectric.setupService(NorrivelMessagingService::class.java)
    service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * The offer expires 60 s from now. The expiry test idles past that point to let the call time
   * out.
   */
  private fun offer(id: String) = push("call_id" to id, "name" to "Ayşe", "capability" to capability,
    "recipient_id" to recipient, "expires_at" to Instant.ofEpochMilli(System.currentTimeMillis() + 60_000).toString())

  /** Android runs the call service that the app started, and shows its notification. */
  private fun callNotification(): Notification {
    // `nextStartedService` takes the intent off the queue, so each call to this helper reads the
    // next start of the call service.
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(NorrivelCallService::class.java, intent).create().startCommand(0, 1).get()
    return shadowOf(service).lastForegroundNotification
  }

  @Test
  fun pushRingsThroughTelecomAndAnAnsweredCallTurnsOngoing() {
    val id = "0193c000-0000-4000-8000-000000000001"
    offer(id)
    assertEquals(listOf("incoming"), events.map { it["action"] })
    val connection = Calls.connections.getValue(id)
    assertEquals(Connection.STATE_RINGING, connection.state)
    connection.onShowIncomingCallUi()
    val ringing = callNotification()
    assertEquals(Notification.CATEGORY_CALL, ringing.category)
    // A ringing call shows two actions; once connected, the notification shows one.
    assertEquals(2, ringing.actions.size)

    Robolectric.buildActivity(NorrivelCallAnswerActivity::class.java, Intent().putExtra("call_id", id)).create()
    assertEquals("answer", events.last()["action"])
    app.host.call("NorrivelCalling", "connected", id)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertEquals(1, callNotification().actions.size)
    // Two minutes is past the 60-second offer expiry, but an answered call is not torn down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
    assertTrue(Calls.connections.containsKey(id))

    app.host.call("NorrivelCalling", "end", id)
    assertTrue(Calls.connections.isEmpty())
  }

  @Test
  fun declineFromTheNotificationReachesTheServerOnceAndTearsTheCallDown() {
    val id = "0193c000-0000-4000-8000-000000000002"
    offer(id)
    Calls.connections.getValue(id).onShowIncomingCallUi()
    // Picks the decline action by its title, or else the first action whose intent is a broadcast.
    val decline = callNotification().actions.first { it.title == "Decline" || it.actionIntent.isBroadcast }
    decline.actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    // The decline reaches the server off the main thread, so the test polls real time for up to 5
    // s.
    val deadline = System.nanoTime() + 5_000_000_000
    while (server.received("declines").isEmpty() && System.nanoTime() < deadline) Thread.sleep(10)
    // Exactly one decline arrives, carrying the call id and the capability from the offer.
    assertEquals(listOf(id to capability), server.received("declines").map { it.getString("call_id") to it.getString("capability") })
    assertEquals(listOf("incoming", "end"), events.map { it["action"] })
    assertTrue(Calls.connections.isEmpty() && Calls.ringing.isEmpty())
    assertNull(Calls.currentId)
  }

  @Test
  fun tokenAndCrashRecordReachJavaScript() {
    // With no listener, tokens are held rather than sent, and both come through in order once a
    // listener is added again.
    app.host.removeListeners("NorrivelCalling", "call")
    Robolectric.setupService(NorrivelMessagingService::class.java).onNewToken("token-1")
    Robolectric.setupService(NorrivelMessagingService::class.java).onNewToken("token-2")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(events.isEmpty())
    app.host.addListener("NorrivelCalling", "call") { events += it }
    assertEquals(listOf("token-1", "token-2"), events.map { it["token"] })
    assertEquals("token-2", app.host.call("NorrivelCalling", "getToken"))

    // Calling `install` here leaves the default handler as the same object that was in place
    // before.
    val installed = Thread.getDefaultUncaughtExceptionHandler()
    AndroidCrashDiagnostics.install(app)
    assertTrue(installed === Thread.getDefaultUncaughtExceptionHandler())

    // The handler runs on the test's main thread, which is why the record's `mainThread` is true.
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    val record = JSONObject(app.host.call("NorrivelCalling", "lastCrash") as String)
    assertEquals("java.lang.IllegalStateException", record.getJSONArray("causes").getJSONObject(0).getString("type"))
    assertEquals(true, record.getBoolean("mainThread"))
  }

  @Test
  fun anEndedPushOrExpiryTearsARingingCallDownWithoutADecline() {
    val first = "0193c000-0000-4000-8000-000000000003"
    offer(first)
    // An "ended" push tears down a ringing call and sends "end", with no decline.
    push("call_id" to first, "event" to "ended")
    assertEquals(listOf("incoming", "end"), events.map { it["action"] })
    val second = "0193c000-0000-4000-8000-000000000004"
    offer(second)
    assertTrue(Calls.connections.containsKey(second))
    // Idling 61 s passes the 60 s expiry of the second offer, which removes it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertTrue(Calls.connections.isEmpty() && Calls.ringing.isEmpty())
    // Gives any decline request time to arrive before checking that none was sent.
    Thread.sleep(200)
    assertTrue(server.received("declines").isEmpty())
  }
}
