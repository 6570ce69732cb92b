/*
 * Checks the rules Calls applies on its own, without a push or a server. `newProcess` and the
 * preferences written before each test set the account to "me" with incoming calls turned on. The
 * tests then call Calls directly and read its `capabilities`, `ringing` and `pending` collections,
 * along with the calls Telecom recorded.
 */
package expo.modules.creweldcalling

import android.app.Application
import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager
import com.norrivel.app.newProcess
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val id = "0193c000-0000-4000-8000-0000000000aa"
  private val later get() = Instant.ofEpochMilli(System.currentTimeMillis() + 60_000).toString()

  @Before
  fun settings() {
    newProcess()
    // `commit` writes the preferences synchronously, so Calls reads them straight away.
    app.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE).edit()
      .putBoolean("incomingEnabled", true).putString("incomingAccount", "me").putString("apiOrigin", "http://127.0.0.1:9").commit()
  }

  /**
   * Counts the incoming calls Robolectric's TelecomManager has been asked to add.
   */
  private fun added() = shadowOf(app.getSystemService(TelecomManager::class.java)).allIncomingCalls.size

  @Test
  fun offersThatAreNotForThisUserOrNotValidAreDropped() {
    Calls.capabilities[id] = "c".repeat(64)
    // An offer for another recipient is dropped, and so is the capability stored for it.
    Calls.incoming(app, id, "A", later, "someone-else")
    assertFalse(id in Calls.capabilities)
    Calls.capabilities[id] = "c".repeat(64)
    app.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE).edit().putBoolean("incomingEnabled", false).commit()
    // With incoming calls turned off, the offer is dropped, and its capability with it.
    Calls.incoming(app, id, "A", later, "me")
    assertFalse(id in Calls.capabilities)
    app.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE).edit().putBoolean("incomingEnabled", true).commit()

    // A call id that is not a UUID throws, unlike the expired or unparsable times below, which are
    // dropped without an error.
    assertThrows(IllegalArgumentException::class.java) { Calls.incoming(app, "not-a-uuid", "A", later) }
    Calls.incoming(app, id, "A", Instant.ofEpochMilli(System.currentTimeMillis() - 1).toString())
    Calls.incoming(app, id, "A", "tomorrow")
    assertEquals(0, added())
    assertTrue(Calls.ringing.isEmpty() && Calls.pending.isEmpty())

    Calls.incoming(app, id, "A", later)
    // A repeated offer with the same id adds no second call and no second event.
    Calls.incoming(app, id, "A", later)
    assertEquals(1, added())
    assertEquals(1, Calls.pending.size)
  }

  @Test
  fun queuedEventsKeepTheNewest64() {
    // After 65 events, only 64 are kept; the oldest, "0", is dropped, so "1" is first.
    repeat(65) { Calls.event(mapOf("id" to "$it", "action" to "end")) }
    assertEquals(64, Calls.pending.size)
    assertEquals("1", Calls.pending.first()["id"])
  }

  @Test
  fun answerActivityIgnoresAMissingOrMalformedCallId() {
    Robolectric.buildActivity(NorrivelCallAnswerActivity::class.java, Intent()).create()
    Robolectric.buildActivity(NorrivelCallAnswerActivity::class.java, Intent().putExtra("call_id", "x")).create()
    assertTrue(Calls.pending.isEmpty())
  }

  @Test
  fun declineSendsNothingWithoutCapabilityOriginOrRinging() {
    // Each of the three declines lacks one of ringing, capability or API origin, and none sends a
    // request. The callback still runs every time, so `completed` reaches 3, and the capability
    // stored for the third is removed.
    var completed = 0
    Calls.ringing += id
    Calls.decline(app, id) { completed++ }
    Calls.capabilities[id] = "c".repeat(64)
    Calls.ringing.clear()
    Calls.decline(app, id) { completed++ }
    Calls.ringing += id
    Calls.capabilities[id] = "c".repeat(64)
    app.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE).edit().remove("apiOrigin").commit()
    Calls.decline(app, id) { completed++ }
    assertEquals(3, completed)
    assertFalse(id in Calls.capabilities)
  }
}
