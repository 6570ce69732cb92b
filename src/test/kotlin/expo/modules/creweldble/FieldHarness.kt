/*
 * Sets up a Robolectric device with Bluetooth, location and their permissions enabled. It launches
 * the app and runs a FieldServer with the given plan. Tests drive the NorrivelBle module through
 * call, feed advertisements to the single scan callback and run queued service starts by hand.
 * They step main-looper time with await or advance while the server's network threads answer in
 * real time. close() disconnects before stopping the server, and tests use the harness with use so
 * this always happens.
 */
package expo.modules.creweldble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.norrivel.app.MainActivity
import com.norrivel.app.host
import com.norrivel.app.launchApp
import com.norrivel.stubs.FieldServer
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The device, the app and the field server as the field receiver's jobs run them. */
class FieldHarness(plan: JSONObject = JSONObject()) : AutoCloseable {
  val app: Application = RuntimeEnvironment.getApplication()
  val adapter = app.getSystemService(BluetoothManager::class.java).adapter
  val server = FieldServer(plan)
  val activity: ActivityController<MainActivity>

  /**
   * Permissions, the adapter and location are set before launchApp, so the app sees a ready device
   * from its first start. Background location is included for capture running from the service.
   */
  init {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(adapter).setEnabled(true)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    activity = launchApp()
  }

  /**
   * Every call goes to the NorrivelBle module, and arguments are passed through unchanged.
   */
  fun call(function: String, vararg arguments: Any?): Any? = app.host.call("NorrivelBle", function, *arguments)

  @Suppress("UNCHECKED_CAST")
  fun snapshot(owner: String) = call("fieldSnapshot", owner) as Map<String, Any?>

  /** Android starts the services that the app asked for. */
  fun runStartedServices() {
    // Drains Robolectric's queue of started-service intents, and starts it repeatedly until it is
    // empty. Starts that a service requests while being created are run in the same loop. Intents
    // for any other service are taken off the queue and dropped.
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      if (intent.component?.className == FieldBleService::class.java.name) {
        Robolectric.buildService(FieldBleService::class.java, intent).create().startCommand(0, 1)
      }
    }
  }

  /**
   * single() fails unless exactly one scan is registered.
   */
  fun scanCallback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

  /**
   * Each advertisement carries RSSI -58 and the device's current elapsed time. Idling the main
   * looper afterwards runs any work the callback posted.
   */
  fun advertise(mac: String, vararg structures: ByteArray) {
    scanCallback().onScanResult(1, ScanResult(adapter.getRemoteDevice(mac),
      ScanRecord.parseFromBytes(structures.reduce(ByteArray::plus)), -58, SystemClock.elapsedRealtimeNanos()))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Time passes (50 ms of the device's clock a step) while the network threads answer, until done holds. */
  fun await(done: () -> Boolean) {
    // The limit is ten seconds of real time (10_000_000_000 ns), not device time. Past it, check
    // throws IllegalStateException "Timed out".
    val deadline = System.nanoTime() + 10_000_000_000
    while (!done()) {
      check(System.nanoTime() < deadline) { "Timed out" }
      // The real 10 ms sleep lets background network threads progress. Advancing the looper by 50
      // ms then runs any timers and callbacks they posted.
      Thread.sleep(10)
      advance(Duration.ofMillis(50))
    }
  }

  fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

  /** Disconnects the receiver, so that no answer still on its way reaches the next test's device. */
  override fun close() {
    // A failure to disconnect is ignored, so the server is closed anyway.
    runCatching { call("fieldDisconnect") }
    server.close()
  }

  companion object {
    /**
     * These are the scope ids that tests arm with and that the plans repeat. TOKEN is attached to
     * every session built by plan().
     */
    const val OWNER = "11111111-1111-4111-8111-111111111111"
    const val COMPANY = "22222222-2222-4222-8222-222222222222"
    const val SITE = "33333333-3333-4333-8333-333333333333"
    const val TOKEN = "5f0e8a1c2b3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7"

    /**
     * This is the same service-data AD layout as in BlePilotTest: the length counts the type, two
     * little-endian UUID bytes and the data.
     */
    fun serviceData(uuid: Int, vararg data: Int) =
      byteArrayOf((3 + data.size).toByte(), 0x16, uuid.toByte(), (uuid shr 8).toByte()) + data.map { it.toByte() }

    /** A MOKO device-info frame: 0x40, battery at 3..4, the identity at 7..12. */
    fun mokoInfo(uuid: Int, id: String, millivolts: Int = 3300) = serviceData(uuid,
      0x40, 0, 0, millivolts shr 8, millivolts and 0xff, 0, 0, *id.chunked(2).map { it.toInt(16) }.toIntArray(), 0, 0)

    /**
     * Builds a session that started a minute ago and expires in an hour. Keys in extra replace the
     * defaults, because the right-hand map wins in +.
     */
    fun activation(id: String, identities: List<String>, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
      val now = System.currentTimeMillis()
      return mapOf("id" to id, "owner_id" to OWNER, "company_id" to COMPANY, "site_id" to SITE,
        "receiver_id" to "44444444-4444-4444-8444-444444444444", "identities" to identities,
        "starts_at" to Instant.ofEpochMilli(now - 60_000).toString(),
        "expires_at" to Instant.ofEpochMilli(now + 3_600_000).toString()) + extra
    }

    /**
     * Every session gets the same TOKEN before being wrapped in the plan's "sessions" array.
     */
    fun plan(vararg sessions: Map<String, Any?>) =
      JSONObject().put("sessions", JSONArray(sessions.map { JSONObject(it).put("token", TOKEN) }))
  }
}
