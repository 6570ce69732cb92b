/*
 * Exposes an Expo native module with two separate paths. The field* functions pass their calls to
 * a shared FieldBleRuntime and its automation object on the main queue. The start, snapshot and
 * stop functions run a local BLE capture limited to 120 seconds, writing JSON lines to a file in
 * no-backup storage. The capture keeps its state in the module's fields (running, deadline, count,
 * stream, recent, failure, phase), which the scan callback, the timeout runnable and the lifecycle
 * hooks all change. A capture runs start, then write for each advertisement, then stopCapture,
 * which closes the file; snapshot reports the result.
 */
package expo.modules.creweldble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID

import org.json.JSONObject

class NorrivelBleModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds the last 80 advertisement records, dropping the oldest first; snapshot returns a copy of
   * it.
   */
  private val recent = arrayListOf<Map<String, Any?>>()
  private var scanner: BluetoothLeScanner? = null
  private var file: File? = null
  private var stream: FileOutputStream? = null
  private var running = false
  /**
   * Uses elapsedRealtime milliseconds, so changes to the wall clock do not move the end of a
   * capture.
   */
  private var deadline = 0L
  /**
   * Counts only advertisement lines, not the session, lifecycle or stopped lines.
   */
  private var count = 0
  /**
   * Goes from "idle" to "scanning", then to "stopped", or to "error" when failure is set.
   */
  private var state = "idle"
  private var failure = ""
  private var phase = "foreground"

  /**
   * Posted 120 s after start and removed by every stopCapture, so a pending runnable cannot end a
   * later session early.
   */
  private val timeout = Runnable { stopCapture("deadline") }
  private val callback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      if (!running) return
      // Each result also checks the deadline and a cap on records, so a capture stops at 20,000
      // advertisements even if the timer has not fired.
      if (SystemClock.elapsedRealtime() >= deadline || count >= 20_000) {
        stopCapture("limit")
        return
      }
      val record = result.scanRecord ?: return
      // Service data keyed by UUID string with hex values; a record without service data gives an
      // empty map.
      val services = record.serviceData?.mapKeys { it.key.toString() }?.mapValues { hex(it.value) } ?: emptyMap()
      val manufacturer = record.getManufacturerSpecificData(0x004C)
      // Apple manufacturer data carrying a beacon frame (type 0x02, length 0x15)
      val apple = if (manufacturer?.size == 23 && manufacturer[0] == 0x02.toByte() && manufacturer[1] == 0x15.toByte()) {
        "4c00" + hex(manufacturer)
      } else ""
      // Keeps the result only if a service UUID starts with one of these four prefixes or the
      // manufacturer frame matched. All other results are dropped without being counted.
      val interesting = services.keys.any { it.startsWith("0000feaa") || it.startsWith("0000feab") || it.startsWith("0000feac") || it.startsWith("0000eb01") } || apple.isNotEmpty()
      if (!interesting) return
      write(mapOf(
        "type" to "advertisement",
        "receiverLocalId" to result.device.address,
        "name" to (record.deviceName ?: ""),
        "serviceData" to services,
        "manufacturerData" to apple,
        "rssi" to result.rssi
      ))
    }

    override fun onScanFailed(errorCode: Int) {
      // Setting failure before stopping makes stopCapture end in the "error" state.
      failure = "Tarama başlatılamadı ($errorCode)"
      stopCapture("scan-error")
    }
  }

  /**
   * Masking with 0xff turns negative bytes into two digits, so a byte of -1 gives "ff".
   */
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

  private fun write(value: Map<String, Any?>) {
    val output = stream ?: return
    try {
      // Map addition lets these four timing and phase keys replace any keys of the same name in
      // value.
      val enriched = value + mapOf(
        "observedAt" to Instant.now().toString(),
        "observedAtMs" to System.currentTimeMillis(),
        "monotonicMs" to SystemClock.elapsedRealtime(),
        "phase" to phase
      )
      output.write((JSONObject(enriched).toString() + "\n").toByteArray())
      // Only advertisements raise count and enter the recent buffer.
      if (value["type"] == "advertisement") {
        count += 1
        recent += enriched
        if (recent.size > 80) recent.removeAt(0)
      }
    } catch (error: Exception) {
      // The nested "stopped" write can fail again and re-enter stopCapture. By then running is
      // false, so it only closes the stream and returns.
      failure = "Kayıt yazılamadı: ${error.message}"
      stopCapture("write-error")
    }
  }

  internal fun stopCapture(reason: String) {
    handler.removeCallbacks(timeout)
    // Stopping the scan is tried on every call, even when nothing is running; a SecurityException
    // is ignored so cleanup still finishes.
    try { scanner?.stopScan(callback) } catch (_: SecurityException) {}
    scanner = null
    // The "stopped" line, with the final count, is written only while a capture is running, so
    // repeated stops add no lines.
    if (running) {
      running = false
      write(mapOf("type" to "stopped", "reason" to reason, "records" to count))
    } else {
      running = false
    }
    try {
      // sync pushes the file to disk before closing; errors are ignored so the stream is always
      // cleared.
      stream?.fd?.sync()
      stream?.close()
    } catch (_: Exception) {}
    stream = null
    state = if (failure.isNotEmpty()) "error" else "stopped"
  }

  private fun snapshot(): Map<String, Any?> {
    // Applies the deadline here too, in case the timeout runnable has not run yet.
    if (running && SystemClock.elapsedRealtime() >= deadline) stopCapture("deadline")
    return mapOf(
      "state" to state,
      "running" to running,
      "records" to count,
      "fileUri" to (file?.toURI()?.toString() ?: ""),
      "error" to failure,
      "recent" to recent.toList()
    )
  }

  /**
   * Rejects API levels below 28, needs a live React context, and passes the current activity to
   * the runtime on every call.
   */
  private fun field(): FieldBleRuntime {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      throw IllegalStateException("Personel alıcısı Android 9 veya üzerini gerektirir.")
    }
    val context = appContext.reactContext ?: throw IllegalStateException("Uygulama hazır değil.")
    return FieldBleRuntime.get(context).also { runtime ->
      runtime.observeVisibleActivity(appContext.currentActivity)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("NorrivelBle")

    AsyncFunction("fieldConfigure") { endpoint: String, ownerId: String, companyId: String, siteId: String, publicKey: String ->
      field().configure(ownerId, companyId, siteId, endpoint)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldStart") { activation: Map<String, Any?>, secureToken: String ->
      stopCapture("receiver-start")
      field().start(JSONObject(activation), secureToken, appContext.currentActivity)
      // The cast throws if owner_id is missing or is not a string.
      field().snapshot(activation["owner_id"] as String)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldArm") { enrollment: Map<String, Any?>, resume: Boolean ->
      field().automation.arm(JSONObject(enrollment), resume)
      field().snapshot(enrollment["owner_id"] as String)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldResume") { ownerId: String ->
      field().automation.resume(ownerId)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldAutomation") { ownerId: String ->
      field().automation.snapshot(ownerId)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldSetLocation") { ownerId: String, enabled: Boolean ->
      field().setLocation(ownerId, enabled, appContext.currentActivity)
    }.runOnQueue(Queues.MAIN)

    // Returns whatever automation.tick returns, after a forced pump.
    AsyncFunction("fieldFlush") {
      field().pump(true)
      field().automation.tick(true)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldDisconnect") {
      field().disconnect()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldSnapshot") { ownerId: String ->
      field().snapshot(ownerId)
    }.runOnQueue(Queues.MAIN)

    // fieldStop calls the runtime's pause, while fieldSuspend below calls its stop.
    AsyncFunction("fieldStop") { ownerId: String ->
      field().pause(ownerId)
      field().snapshot(ownerId)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("fieldSuspend") { ownerId: String ->
      field().stop(ownerId)
      field().snapshot(ownerId)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("start") { sessionId: String ->
      field().stop()
      val context = appContext.reactContext ?: throw IllegalStateException("Uygulama hazır değil.")
      // A missing meta-data bundle or flag counts as disabled.
      val enabled = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getBoolean("norrivel.blePilotEnabled") == true
      if (!enabled) throw IllegalStateException("BLE pilot derlemesi gerekli.")
      // UUID.fromString throws on a malformed id, so only an empty id or a valid UUID gets past
      // this line.
      require(sessionId.isEmpty() || UUID.fromString(sessionId) != null)
      // A running capture is not restarted; the caller gets its current snapshot.
      if (running) return@AsyncFunction snapshot()
      // Closes anything left from a finished session before opening a new file.
      stopCapture("new-session")
      // API 31 and above needs scan, connect and fine location permissions; older versions need
      // only fine location.
      val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION")
      } else listOf("android.permission.ACCESS_FINE_LOCATION")
      if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
        throw IllegalStateException("Bluetooth ve konum izni gerekli.")
      }
      val adapter = context.getSystemService(BluetoothManager::class.java).adapter
      if (adapter?.isEnabled != true) throw IllegalStateException("Bluetooth kapalı veya desteklenmiyor.")
      val directory = File(context.noBackupFilesDir, "ble-pilot").apply { mkdirs() }
      // Each session writes to a new random file, which snapshot reports as fileUri.
      file = File(directory, "${UUID.randomUUID()}.jsonl")
      stream = FileOutputStream(file!!, false)
      count = 0
      recent.clear()
      failure = ""
      running = true
      state = "scanning"
      deadline = SystemClock.elapsedRealtime() + 120_000
      // The session header is written before scanning starts, so it is always the first line.
      write(mapOf("type" to "session", "platform" to "android", "os" to Build.VERSION.RELEASE, "durationLimitSeconds" to 120, "transport" to "local-only"))
      try {
        scanner = adapter.bluetoothLeScanner ?: throw IllegalStateException("Bluetooth tarayıcısı kullanılamıyor.")
        scanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        handler.postDelayed(timeout, 120_000)
      } catch (error: Exception) {
        failure = error.message ?: "Tarama hatası"
        stopCapture("scan-error")
        throw error
      }
      snapshot()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("snapshot") {
      snapshot()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") {
      stopCapture("user")
      snapshot()
    }.runOnQueue(Queues.MAIN)

    OnActivityEntersBackground {
      phase = "background"
      // The record's phase field shows which direction the switch went.
      if (running) write(mapOf("type" to "lifecycle"))
    }

    OnActivityEntersForeground {
      phase = "foreground"
      if (running) {
        // On return to the foreground, a capture past its deadline is stopped at once instead of
        // logged.
        if (SystemClock.elapsedRealtime() >= deadline) stopCapture("deadline")
        else write(mapOf("type" to "lifecycle"))
      }
    }

    OnDestroy {
      // Posting to the main looper runs the stop on the same thread as the handler's timeout.
      handler.post { stopCapture("destroy") }
    }
  }
}
