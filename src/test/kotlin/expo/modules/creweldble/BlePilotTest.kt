/*
 * Tests the BLE pilot capture end to end on Robolectric's Bluetooth shadows. The tests start it
 * through the NorrivelBle module and feed raw advertisements into the single registered scan
 * callback. They read back both the module's snapshot map and the JSON-lines file whose URI the
 * snapshot gives. The @Before step grants permissions and switches the adapter on for every test.
 * Individual tests then take these away to check what start refuses.
 */
package expo.modules.creweldble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.norrivel.app.host
import com.norrivel.app.launchApp
import java.io.File
import java.net.URI
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class BlePilotTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
  /**
   * These are the three runtime permissions that start needs, granted together in device().
   */
  private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)

  @Before
  fun device() {
    shadowOf(app).grantPermissions(*permissions)
    shadowOf(adapter).setEnabled(true)
  }

  /**
   * An empty session string is the default. The first test passes a UUID, and
   * startRefusesWhatItCannotRun shows a non-UUID string is rejected.
   */
  private fun start(session: String = "") = launchApp().also { it.get().application.host.call("NorrivelBle", "start", session) }

  /**
   * single() fails unless exactly one scan callback is registered, so a scan that was never
   * started, or one started twice, shows up here.
   */
  private fun callback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

  /**
   * Structures are concatenated into one raw scan record. Every result comes from the same device
   * address with RSSI -61. reduce throws if no structure is given.
   */
  private fun advertise(vararg structures: ByteArray) = callback().onScanResult(1, ScanResult(
    adapter.getRemoteDevice("C0:FF:EE:00:00:01"), ScanRecord.parseFromBytes(structures.reduce(ByteArray::plus)), -61, 0L))

  /**
   * Builds one service-data AD structure with the 16-bit UUID little-endian. For example,
   * serviceData(0xFEAA, 0x20, 0x00, 0x0C, 0xE4) gives [7, 0x16, 0xAA, 0xFE, 0x20, 0x00, 0x0C,
   * 0xE4], where the length 7 counts the type byte, two UUID bytes and four data bytes.
   */
  private fun serviceData(uuid: Int, vararg data: Int) =
    byteArrayOf((3 + data.size).toByte(), 0x16, uuid.toByte(), (uuid shr 8).toByte()) + data.map { it.toByte() }

  /**
   * The capture file holds one JSON object per line.
   */
  private fun records(snapshot: Map<*, *>) = File(URI(snapshot["fileUri"] as String)).readLines().map(::JSONObject)

  @Suppress("UNCHECKED_CAST")
  private fun snapshot() = app.host.call("NorrivelBle", "snapshot") as Map<String, Any?>

  @Test
  fun captureWritesSessionAdvertisementLifecycleAndStoppedRecords() {
    val controller = start("0b0c9f7e-1d2a-4c55-9a4e-3f1b2a6c7d8e")
    advertise(serviceData(0xFEAA, 0x20, 0x00, 0x0C, 0xE4))
    advertise(serviceData(0xFEAB, 0x40, 1, 2))
    advertise(serviceData(0xFEAC, 0x40, 3))
    advertise(serviceData(0xEB01, 7))
    // A manufacturer-specific structure: length 26 covers the 0xFF type and 25 data bytes, which
    // are company ID bytes 0x4C 0x00, then 0x02 0x15, then 21 counting bytes.
    advertise(byteArrayOf(26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + ByteArray(21) { it.toByte() })
    advertise(serviceData(0x180F, 99))
    // Pausing and resuming the activity writes the two lifecycle records, background then
    // foreground, after the advertisements.
    controller.pause()
    controller.resume()

    val running = snapshot()
    assertEquals("scanning", running["state"])
    assertEquals(true, running["running"])
    assertEquals(5, running["records"])
    assertEquals(5, (running["recent"] as List<*>).size)
    assertTrue((running["fileUri"] as String).contains("/ble-pilot/"))

    // The second stop is called to show that it doesn't fail. The file still ends with a single
    // "stopped" record.
    val stopped = app.host.call("NorrivelBle", "stop") as Map<*, *>
    app.host.call("NorrivelBle", "stop")
    assertEquals("stopped", stopped["state"])
    val lines = records(stopped)
    assertEquals(listOf("session", "advertisement", "advertisement", "advertisement", "advertisement", "advertisement", "lifecycle", "lifecycle", "stopped"),
      lines.map { it.getString("type") })
    assertEquals(listOf("background", "foreground"), lines.filter { it.getString("type") == "lifecycle" }.map { it.getString("phase") })
    // lines[5] is the fifth advertisement, since lines[0] is the session record.
    assertEquals("4c000215", lines[5].getString("manufacturerData").take(8))
    assertEquals("user", lines.last().getString("reason"))
  }

  @Test
  fun captureStopsAtItsDeadlineAndOnScanFailure() {
    start()
    // 121 seconds of main-looper time is enough for the capture to stop on its own with reason
    // "deadline".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
    assertEquals("deadline", records(snapshot()).last().getString("reason"))
    assertFalse(snapshot()["running"] as Boolean)

    app.host.call("NorrivelBle", "start", "")
    // The failure code is 3, and it reappears in the snapshot's error text.
    callback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
    assertEquals("error", snapshot()["state"])
    assertEquals("Tarama başlatılamadı (3)", snapshot()["error"])
  }

  @Test
  fun startRefusesWhatItCannotRun() {
    // The module's start returns a snapshot map, as the "running" check shows.
    val host = start().get().application.host
    assertEquals(true, (host.call("NorrivelBle", "start", "") as Map<*, *>)["running"])
    host.call("NorrivelBle", "stop")
    // A session that is not a UUID is refused with IllegalArgumentException before any device
    // check.
    assertThrows(IllegalArgumentException::class.java) { host.call("NorrivelBle", "start", "not-a-uuid") }

    // The next three refusals come in a set order. With Bluetooth off, start reports Bluetooth.
    // Denying a permission while Bluetooth is still off gives the permission message, so
    // permissions are checked before the adapter. Turning off the manifest's blePilotEnabled
    // metadata while both are still wrong gives the build message, so that flag is checked first
    // of all.
    shadowOf(adapter).setEnabled(false)
    assertEquals("Bluetooth kapalı veya desteklenmiyor.", assertThrows(IllegalStateException::class.java) { host.call("NorrivelBle", "start", "") }.message)
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    assertEquals("Bluetooth ve konum izni gerekli.", assertThrows(IllegalStateException::class.java) { host.call("NorrivelBle", "start", "") }.message)
    (shadowOf(app.packageManager) as ShadowPackageManager).getInternalMutablePackageInfo(app.packageName)
      .applicationInfo!!.metaData.putBoolean("norrivel.blePilotEnabled", false)
    assertEquals("BLE pilot derlemesi gerekli.", assertThrows(IllegalStateException::class.java) { host.call("NorrivelBle", "start", "") }.message)
  }
}
