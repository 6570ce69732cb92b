/*
 * Runs one long-lived Bluetooth LE receiver that scans for beacons, stores the accepted readings
 * in a disk-backed queue and uploads them to the configured endpoint. The scope (owner, company,
 * site, endpoint) is set first through configure or restoreScope, and start or startAutomatic then
 * opens a capture session that the foreground service drives through attach. Scan callbacks,
 * lifecycle events, Bluetooth state broadcasts and a 5-second periodic loop all run on the main
 * looper and share the fields below. Uploads go out one at a time on a single network thread, and
 * results are posted back to the main looper. A flight token and a scan generation counter let the
 * code drop late results from older attempts.
 */
package expo.modules.creweldble

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.io.File
import java.net.HttpURLConnection
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The constructor is private, so get in the companion object creates the only instance and passes
 * it the application context, which the init block relies on.
 */
class FieldBleRuntime private constructor(private val context: Context) {
  val queue = FieldBleQueue(File(context.noBackupFilesDir, "ble-receiver"))
  private val secrets = FieldBleSecrets(context)
  internal val automation = FieldBleAutomation(context, this)
  private var beaconAliases = emptyMap<String, String>()
  private val identity = FieldBleIdentity()
  private val main = Handler(Looper.getMainLooper())
  private val network = Executors.newSingleThreadExecutor()
  /**
   * True while a capture session should be scanning. Code outside this class can read it but never
   * set it.
   */
  var wanted = false
    private set
  private var service: FieldBleService? = null
  private var owner: String? = null
  private var company = ""
  private var site = ""
  private var endpoint = ""
  /**
   * Token of the upload in progress, or null when none is running. The timeout and the completion
   * handler each go ahead only if the token still matches the one they captured.
   */
  private var flight: UUID? = null
  private var connection: HttpURLConnection? = null
  /**
   * Backoff counter, capped at 4 by retry. The three fields after it are elapsed-realtime
   * milliseconds: the earliest unforced upload, the end of the 403 pause and the end of the
   * capture.
   */
  private var failures = 0
  private var nextAttempt = 0L
  private var deniedUntil = 0L
  private var deadline = 0L
  private var started = 0L
  private var radioStarted = 0L
  private var scanner: BluetoothLeScanner? = null
  private var callback: ScanCallback? = null
  private var includesKBeacon = false
  /**
   * Holds the last accepted event time per MAC address and never grows past 10,000 entries.
   * stopRadio clears it.
   */
  private val lastRadio = LinkedHashMap<String, Long>()
  // Bumped whenever the radio stops so callbacks from an older scan are ignored.
  private var scanGeneration = 0L
  private var error = ""
  private var uploadError = ""
  private var lastSent = ""
  /**
   * Set while disconnect runs so that the pump triggered by stop skips the presence sender.
   */
  private var disconnecting = false
  private var foregroundActivities = 0
  /**
   * After a stop, the periodic loop keeps pumping for 15 seconds so that the last queued readings
   * can drain.
   */
  private var drainUntil = 0L
  private val presenceSender by lazy { FieldBlePresenceSender(queue, secrets, main, { owner }) }
  private val uploadPolicy = FieldBleUploadPolicy()
  private val gps = FieldBleLocation(context) { wanted }
  /**
   * Runs every 5 seconds on the main looper and always reposts itself, even after an exception.
   * Expiry, lost permissions or location turned off end the capture. Automation is ticked, and
   * uploads are pumped while anything could still need sending. Any other exception stops the
   * capture and the service, and the queued data is kept.
   */
  private val periodic = object : Runnable {
    override fun run() {
      try {
        if (wanted) {
          if (expired()) {
            stopCaptureOnly()
            automation.tick(true)
          } else if (!hasPermissions()) {
            stopWithError("Bluetooth ve konum izinlerini kontrol edip alıcıyı yeniden başlatın.", "permission-denied")
          } else if (!locationOn()) {
            stopWithError("Konum hizmetini açıp alıcıyı yeniden başlatın.")
          }
        }
        automation.tick()
        if (wanted || automation.enabled || foregroundActivities > 0 || SystemClock.elapsedRealtime() < drainUntil) {
          runCatching {
            if (wanted && callback != null) {
              // Presence scans are only recorded while a scan callback is registered, that is,
              // while the radio is actually running.
              queue.observePresenceScan(SystemClock.elapsedRealtime(), if (foregroundActivities > 0) "foreground" else "background-or-inactive")
            }
            if (wanted) queue.tickPresence(SystemClock.elapsedRealtime())
          }
            .onFailure { uploadError = "Gölge ölçüm kuyruğunun yeniden denenmesi bekleniyor." }
          pump()
        }
      } catch (_: Exception) {
        error = "Alıcı kaydı okunamadı; bekleyen ölçümler korunuyor."
        stopRadio()
        wanted = false
        endService()
      }
      main.postDelayed(this, 5000)
    }
  }

  /**
   * Connects the queue's location lookup to the GPS sampler and tracks visible activities. It also
   * follows Bluetooth adapter state and starts the periodic loop.
   */
  init {
    queue.locationForObservation = { gps.sample(it) }
    (context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      // Every resumed activity forces an upload attempt, and pause keeps the counter from going
      // below zero.
      override fun onActivityResumed(activity: Activity) { foregroundActivities += 1; pump(true); automation.tick() }
      override fun onActivityPaused(activity: Activity) { foregroundActivities = maxOf(0, foregroundActivities - 1) }
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivityCreated(activity: Activity, state: Bundle?) {}
      override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        // The receiver does nothing unless a capture or automation is active.
        if (!wanted && !automation.enabled) return
        try {
          if (automation.enabled) automation.tick(true)
          // Only STATE_ON restarts scanning. Turning off, off and turning on all stop the radio
          // and mark the queue bluetooth-off.
          if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) scan() else {
            stopRadio(); queue.setState("bluetooth-off"); pump(true)
          }
        } catch (_: Exception) {
          stopWithError("Bluetooth yeniden başlatılamadı; alıcıyı yeniden başlatın.")
        }
      }
    }
    // From API 33 on, the receiver must declare whether it is exported.
    if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    else context.registerReceiver(receiver, filter)
    main.post(periodic)
  }

  /**
   * Rebuilds the identity set from the session's identities list, and turns on KBeacon decoding
   * only if some identity starts with kbeacon:. An alias survives only if its target is a vetted
   * kbeacon identity. For example, {"x":"kbeacon:1","y":"kbeacon:2"} with only kbeacon:1 vetted
   * keeps x alone.
   */
  private fun configureInventory(sessionConfiguration: JSONObject) {
    val vetted = sessionConfiguration.stringList("identities").toSet()
    identity.reset(vetted); includesKBeacon = vetted.any { it.startsWith("kbeacon:") }
    val delivered = sessionConfiguration.optJSONObject("ibeacon_aliases")
    beaconAliases = if (delivered == null) emptyMap() else delivered.keys().asSequence()
      .associateWith { delivered.getString(it) }.filterValues { it.startsWith("kbeacon:") && it in vetted }
  }
  /**
   * Reads a boolean from the app manifest's meta-data. A missing bundle or key counts as disabled.
   */
  fun enabled(): Boolean =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getBoolean("norrivel.blePilotEnabled") == true
  fun observeVisibleActivity(activity: Activity?) { if (activity?.hasWindowFocus() == true) foregroundActivities = maxOf(1, foregroundActivities) }
  /**
   * Fine location is always needed, and API 31 and later also need the scan and connect
   * permissions.
   */
  private fun hasPermissions(): Boolean {
    val items = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
    if (Build.VERSION.SDK_INT >= 31) items += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    return items.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
  }
  private fun locationOn(): Boolean = context.getSystemService(LocationManager::class.java).isLocationEnabled
  /**
   * The owner UUID and the endpoint are parsed before any state changes, so bad input throws and
   * leaves the current scope as it was. A new owner wipes everything through disconnect. A changed
   * company or site stops automation and capture. An endpoint-only change keeps things running
   * only if automation.migrateOrigin accepts it, and that call is short-circuited unless the scope
   * is otherwise unchanged.
   */
  fun configure(newOwner: String, newCompany: String, newSite: String, api: String) {
    UUID.fromString(newOwner)
    val nextEndpoint = FieldBleHttp.endpoint(api)
    if (owner != newOwner) disconnect()
    val unchanged = owner == newOwner && company == newCompany && site == newSite
    val migrating = unchanged && endpoint != nextEndpoint &&
      automation.migrateOrigin(newOwner, newCompany, newSite, api)
    if (!unchanged || (endpoint != nextEndpoint && !migrating)) { automation.disconnect(); stop() }
    owner = newOwner; company = newCompany; site = newSite; endpoint = nextEndpoint
    pump(true); if (migrating) automation.tick(true)
  }
  /**
   * Tears down the GPS, the presence sender, automation, the capture and any upload in flight,
   * then clears the scope. The finally block resets the flag even if a step throws.
   */
  fun disconnect() {
    disconnecting = true; try {
    gps.stop(); presenceSender.disconnect(); automation.disconnect(); stop()
    flight = null; connection?.disconnect(); connection = null; deniedUntil = 0
    owner = null; company = ""; site = ""; endpoint = ""; uploadError = ""; lastSent = ""
    uploadPolicy.reset()
    } finally { disconnecting = false }

  }

  /**
   * Every precondition uses check, so a failure throws IllegalStateException with a user-facing
   * message before anything starts. The config must match the scope already configured.
   */
  fun start(config: JSONObject, token: String, activity: Activity?) {
    check(enabled()) { "BLE alıcısı etkin bir uygulama sürümü gerekli." }
    check(activity != null && !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus()) {
      "Alıcıyı uygulama açıkken başlatın."
    }
    check(config.getString("owner_id") == owner && config.getString("company_id") == company &&
      config.getString("site_id") == site && company.isNotEmpty() && site.isNotEmpty()) { "Alıcı firma veya şantiye seçimi değişti. Yeniden başlatın." }
    check(hasPermissions()) { "Bluetooth ve konum izinlerini verip yeniden deneyin." }
    check(locationOn()) { "BLE alımı için telefonun konum hizmetini açın. Konum paylaşımı alıcı ekranından ayrıca etkinleştirilir." }
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    check(adapter != null && adapter.isEnabled) { "Bluetooth kapalı veya desteklenmiyor." }
    // Ends any earlier capture before the new session's credentials and queue state are written.
    stop()
    secrets.save(config.getString("owner_id"), config.getString("id"), endpoint, token)
    queue.start(config)
    configureInventory(config)
    started = SystemClock.elapsedRealtime()
    // The deadline is the shorter of 24 h for scheduled sessions (12 h otherwise) and the time
    // left until expires_at. With 2 h left and no schedule_id, the capture lasts 2 h. An
    // expires_at in the past makes the deadline earlier than started, so the next check reports
    // the session as expired.
    deadline = started + minOf(
      if (config.has("schedule_id")) 86_400_000L else 43_200_000L,
      Instant.parse(config.getString("expires_at")).toEpochMilli() - System.currentTimeMillis()
    )
    wanted = true
    error = ""
    lastRadio.clear()
    foregroundActivities = maxOf(1, foregroundActivities)
    try {
      context.startForegroundService(Intent(context, FieldBleService::class.java).setAction(FieldBleService.START))
      // Watchdog: if the service has not called attach within 5 seconds, the capture is stopped
      // with an error.
      main.postDelayed({ if (wanted && service == null) stopWithError("Alıcı servisi başlatılamadı. Yeniden deneyin.") }, 5000)
    } catch (failure: Exception) {
      stopWithError("Alıcı servisi başlatılamadı. Uygulamayı açıp yeniden deneyin.")
      throw failure
    }
  }
  /**
   * Called by the service once it is running. A service that has nothing to do is finished
   * straight away. Failures from scan, such as a missing scanner, end in an error state.
   */
  fun attach(value: FieldBleService) {
    service = value; if (!wanted && !automation.enabled) { endService(); return }
    try {
      if (wanted) scan()
      if (automation.enabled) { automation.restore(); automation.tick(true) }
      pump(true)
    } catch (_: Exception) {
      stopWithError("Bluetooth taraması başlatılamadı.")
    }
  }
  /**
   * A destroy call from a service that is no longer the current one is ignored. Because endService
   * clears the field first, a shutdown the runtime asks for does not land here.
   */
  fun serviceDestroyed(value: FieldBleService) { if (service !== value) return; service = null; stopCaptureOnly() }
  /**
   * Also reports expiry when the queue has no stored configuration, because null != false is true.
   */
  private fun expired(): Boolean = SystemClock.elapsedRealtime() >= deadline ||
    queue.configuration()?.let { System.currentTimeMillis() >= Instant.parse(it.getString("expires_at")).toEpochMilli() } != false
  /**
   * Stops any earlier scan first, which bumps the generation, then registers a new callback tagged
   * with that generation. Every callback posts to the main looper and drops itself once stopRadio
   * has moved the generation on.
   */
  private fun scan() {
    if (!wanted || expired()) { stopCaptureOnly(); return }
    stopRadio()
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    if (adapter == null || !adapter.isEnabled) { queue.setState("bluetooth-off"); return }
    check(hasPermissions() && locationOn())
    val generation = scanGeneration
    val value = object : ScanCallback() {
      override fun onScanResult(type: Int, result: ScanResult) {
        main.post { if (generation == scanGeneration) receive(result) }
      }
      override fun onBatchScanResults(results: MutableList<ScanResult>) {
        main.post {
          if (generation == scanGeneration)
            // Batches are sorted by time so that the per-MAC rule in receive does not throw away
            // earlier readings that arrive after later ones.
            results.sortedBy { it.timestampNanos }.forEach { receive(it) }
        }
      }
      override fun onScanFailed(code: Int) {
        main.post {
          if (generation == scanGeneration)
            stopWithError("Bluetooth taraması durdu ($code). Alıcıyı yeniden başlatın.")
        }
      }
    }
    // KBeacon frames need the extra 2080 service and the 0x0A53 manufacturer filter; iBeacon aliases need Apple's 0x004C prefix.
    val filters = (if (includesKBeacon) listOf("FEAB", "FEAC", "FEAA", "2080") else listOf("FEAB", "FEAC", "FEAA")).map {
      // Each 16-bit service UUID is expanded into the Bluetooth base UUID. Empty service data
      // matches on the UUID alone.
      ScanFilter.Builder().setServiceData(ParcelUuid.fromString("0000${it}-0000-1000-8000-00805f9b34fb"), ByteArray(0)).build()
    } + (if (includesKBeacon) listOf(ScanFilter.Builder().setManufacturerData(0x0A53, byteArrayOf(0x22)).build()) else emptyList()) +
      (if (beaconAliases.isNotEmpty()) listOf(ScanFilter.Builder().setManufacturerData(0x004C, byteArrayOf(0x02, 0x15)).build()) else emptyList())
    // Throws when the adapter has no LE scanner, and the caller's catch turns that into an error.
    val nextScanner = adapter.bluetoothLeScanner ?: throw IllegalStateException("Bluetooth tarayıcısı kullanılamıyor.")
    scanner = nextScanner
    callback = value
    // Results stamped before this moment are dropped in receive, so cached readings from the
    // previous scan are not counted.
    radioStarted = SystemClock.elapsedRealtime()
    nextScanner.startScan(
      filters,
      ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(),
      value
    )
    // Wall-clock and elapsed time are read together so the queue can tie the presence epoch to
    // both clocks.
    val observedAt = System.currentTimeMillis(); val observedElapsed = SystemClock.elapsedRealtime()
    queue.setState("scanning")
    runCatching {
      queue.beginPresenceCapture(observedElapsed, observedAt)
      queue.observePresenceScan(observedElapsed, if (foregroundActivities > 0) "foreground" else "background-or-inactive")
    }.onFailure { uploadError = "Gölge alıcı dönemi başlatılamadı." }
    syncLocation()
  }

  /**
   * Turns one scan result into a queued reading, or drops it. Expiry, bad timestamps, repeated
   * MACs, a full MAC table, a missing scan record or an unresolved identity all end the method
   * early.
   */
  private fun receive(result: ScanResult) {
    if (!wanted) return
    try {
      if (expired()) { stopCaptureOnly(); automation.tick(true); return }
      val arrivedElapsed = SystemClock.elapsedRealtime()
      // timestampNanos uses the elapsed-realtime clock, so the event time can be compared with
      // started, radioStarted and arrivedElapsed.
      val eventTime = result.timestampNanos / 1_000_000
      // Drop results from before this capture, from the future, or older than 30 seconds.
      if (eventTime < maxOf(started, radioStarted) || eventTime > arrivedElapsed || arrivedElapsed - eventTime > 30_000) return
      queue.observePresenceScan(arrivedElapsed, if (foregroundActivities > 0) "foreground" else "background-or-inactive", true)
      val mac = result.device.address
      val seen = lastRadio[mac]
      // A MAC's event times must strictly increase. A duplicate or out-of-order result is ignored.
      if (seen != null && eventTime <= seen) return
      // Once 10,000 MACs are tracked, new addresses are ignored until stopRadio clears the map.
      // Addresses already known still update.
      if (lastRadio.size >= 10_000 && mac !in lastRadio) return
      lastRadio[mac] = eventTime
      val record = result.scanRecord ?: return
      // Keys are turned into UUID strings, which are lowercase, so they match the lowercase
      // lookups below.
      val serviceData = record.serviceData.orEmpty().mapKeys { it.key.toString() }
      val beacons = if (includesKBeacon) KBeaconReading.decode(
        serviceData["0000feaa-0000-1000-8000-00805f9b34fb"],
        record.getManufacturerSpecificData(0x0A53),
        serviceData["00002080-0000-1000-8000-00805f9b34fb"],
        record.getManufacturerSpecificData(0x004C),
        beaconAliases
      ) else emptyList()
      val reading =
        identity.resolve(mac, serviceData, eventTime, beacons) ?: return
      // The wall time of the event is now minus the reading's age. With an arrival at 50,000 ms
      // and an event at 48,000 ms, that is 2,000 ms before now. When the queue accepts the
      // reading, the upload policy is told and an upload is attempted.
      if (queue.record(reading, System.currentTimeMillis() - (arrivedElapsed - eventTime), eventTime, result.rssi, foregroundActivities > 0)) {
        queue.current?.let { uploadPolicy.queued(it, SystemClock.elapsedRealtime() / 1_000.0) }
        pump(); return
      }
    } catch (_: SecurityException) {
      stopWithError("Bluetooth izni kaldırıldı. İzin verip yeniden başlatın.", "permission-denied")
    } catch (failure: Exception) {
      stopWithError(failure.message ?: "Ölçüm kaydedilemedi.")
    }
  }
  /**
   * Closes the presence epoch only if a scan was running. The generation is bumped before stopScan
   * so callbacks already waiting on the main looper are discarded. Errors from stopScan are
   * swallowed.
   */
  private fun stopRadio() {
    if (callback != null) runCatching {
      queue.observePresenceScan(SystemClock.elapsedRealtime(), stopped = true)
      queue.closePresenceEpoch(SystemClock.elapsedRealtime())
    }.onFailure { uploadError = "Gölge alıcı dönemi kapatılamadı." }
    scanGeneration++
    try { callback?.let { scanner?.stopScan(it) } } catch (_: Exception) {}
    scanner = null
    callback = null
    identity.invalidate()
    lastRadio.clear()
  }
  private fun endService() { val running = service; service = null; running?.finish() }
  /**
   * Does nothing for another owner. Otherwise it pauses automation, then closes the presence epoch
   * and pauses the queue before the regular stop.
   */
  fun pause(forOwner: String? = null) {
    if (forOwner != null && forOwner != owner) return
    automation.pause(forOwner)
    if (callback != null) queue.closePresenceEpoch(SystemClock.elapsedRealtime())
    queue.pause(forOwner)
    stop(forOwner)
  }
  /**
   * Keeps the foreground service alive while automation is enabled. It opens the 15-second drain
   * window and reports a queue.stop failure through error rather than throwing.
   */
  fun stop(forOwner: String? = null) {
    if (forOwner != null && forOwner != owner) return
    gps.stop()
    wanted = false
    drainUntil = SystemClock.elapsedRealtime() + 15_000
    stopRadio()
    if (!automation.enabled) endService()
    try { queue.stop(forOwner) }
    catch (_: Exception) { error = "Alıcı durdu; kalıcı kayıt güncellenemedi. Bekleyen ölçümler korunuyor." }
    pump(true)
  }

  /**
   * Unlike stop, it always finishes the service, opens no drain window and ignores a failure to
   * write the queue state.
   */
  fun stopWithError(message: String, state: String = "error") {
    gps.stop(); wanted = false; error = message; stopRadio(); endService()
    runCatching { queue.setState(state) }
    pump(true)
  }
  /**
   * In Kotlin, map + lets the right side win, so these runtime fields override keys from the queue
   * and GPS snapshots. Per-owner fields are blank for any owner other than the configured one.
   * When nothing is capturing but automation is enabled, state becomes paused or watching.
   */
  fun snapshot(forOwner: String): Map<String, Any?> {
    syncLocation()
    val automatic = automation.snapshot(forOwner)
    return queue.snapshot(forOwner) + gps.snapshot(forOwner) + mapOf(
      "running" to (wanted && owner == forOwner), "error" to if (owner == forOwner) error else "",
      "uploadError" to if (owner == forOwner) uploadError else "", "lastSent" to if (owner == forOwner) lastSent else "",
      "automationEnabled" to (automatic["enabled"] ?: false), "automationStatus" to (automatic["status"] ?: "disabled"),
      "automationError" to (automatic["error"] ?: ""), "backgroundPermission" to hasBackgroundPermission()
    ) + if (!wanted && automatic["enabled"] == true) mapOf("state" to if (automatic["status"] == "paused") "paused" else "watching") else emptyMap()
  }
  fun setLocation(forOwner: String, enabled: Boolean, activity: Activity?): Map<String, Any?> {
    check(owner == forOwner) { "Önce bu hesabın alıcısını kurun." }
    // Enabling location needs a focused activity, while disabling works at any time.
    check(!enabled || activity?.hasWindowFocus() == true) { "Konumu uygulama açıkken etkinleştirin." }
    gps.setEnabled(forOwner, enabled)
    syncLocation()
    updateService(); return snapshot(forOwner)
  }
  fun locationSharingEnabled(): Boolean = owner?.let { gps.snapshot(it)["location"] != null } == true

  /**
   * The GPS only gets an owner and session while capturing. A missing or unparsable expires_at is
   * passed as 0.
   */
  private fun syncLocation() {
    val configuration = queue.configuration()
    val ownerId = if (wanted) owner else null
    val currentSession = if (wanted) queue.current else null
    val expires = configuration?.optString("expires_at")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
    gps.sync(ownerId, currentSession, expires, foregroundActivities > 0, automation.locationPolicy(owner, configuration?.optString("company_id").orEmpty(), configuration?.optString("site_id").orEmpty()))
  }
  /**
   * Before API 29 there is no separate background location permission, so it counts as granted.
   */
  fun hasBackgroundPermission(): Boolean = Build.VERSION.SDK_INT < 29 ||
    context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
  /**
   * Sets the scope without the validation, disconnect or stop that configure performs.
   */
  fun restoreScope(newOwner: String, newCompany: String, newSite: String, api: String) {
    owner = newOwner; company = newCompany; site = newSite; endpoint = FieldBleHttp.endpoint(api)
  }
  fun ensureAutomationService() {
    if (service != null) return
    context.startForegroundService(Intent(context, FieldBleService::class.java).setAction(FieldBleService.START))
  }
  fun updateService() { service?.update() }
  /**
   * Unlike stopWithError, it keeps the service and refreshes it. Unlike stop, an exception from
   * queue.stop reaches the caller.
   */
  fun stopCaptureOnly() {
    gps.stop(); wanted = false; stopRadio(); queue.stop(); drainUntil = SystemClock.elapsedRealtime() + 15_000; pump(true); updateService()
  }
  /**
   * Unlike start, it needs no visible activity and always caps the capture at 24 h.
   */
  fun startAutomatic(config: JSONObject, token: String) {
    check(enabled() && automation.enabled && config.getString("owner_id") == owner &&
      config.getString("company_id") == company && config.getString("site_id") == site) { "Otomatik alıcı kapsamı değişti." }
    check(hasPermissions() && locationOn()) { "Bluetooth ve konum izinlerini kontrol edin. Konum paylaşımı alıcı ekranından ayrıca etkinleştirilir." }
    stopCaptureOnly()
    secrets.save(config.getString("owner_id"), config.getString("id"), endpoint, token)
    queue.start(config)
    configureInventory(config)
    started = SystemClock.elapsedRealtime()
    deadline = started + minOf(86_400_000L, Instant.parse(config.getString("expires_at")).toEpochMilli() - System.currentTimeMillis())
    wanted = true; error = ""; lastRadio.clear()
    // With a service already attached, scanning starts now. Otherwise the service is started and
    // its attach call begins the scan. pump and updateService run in both cases.
    if (service != null) scan() else ensureAutomationService(); pump(true); updateService()
  }
  /**
   * Sends at most one queued batch at a time. force skips only the backoff, not an upload in
   * flight or the 403 pause. The upload policy decides a delay: a finite delay schedules a retry,
   * and an infinite one waits for the next trigger. For example, 2.5 s sets nextAttempt 2,500 ms
   * ahead and posts a pump at that time.
   */
  fun pump(force: Boolean = false) {
    syncLocation()
    val current = owner ?: return
    if (!disconnecting) runCatching { presenceSender.pump() }.onFailure { uploadError = "Gölge ölçümlerin gönderimi yeniden denenecek." }
    if (flight != null || SystemClock.elapsedRealtime() < deniedUntil ||
      (!force && SystemClock.elapsedRealtime() < nextAttempt)) return
    try {
    val record = queue.pending(current) ?: return
    val telemetry = queue.telemetry(current)
    val sessionId = record.getString("session_id")
    val sessionState = record.getString("state")
    gps.sharingReport(current, sessionId)?.let { telemetry.put("location_sharing", it) }
    val signature = healthSignature(telemetry)
    val queued = telemetry.getLong("queued_count") > 0
    val nowSeconds = SystemClock.elapsedRealtime() / 1_000.0
    val healthDue = uploadPolicy.healthDue(sessionId, sessionState, signature, queued, nowSeconds)
    val delaySeconds = uploadPolicy.delay(sessionId, sessionState, record.rows("observations").isNotEmpty(), healthDue, force, nowSeconds)
    if (delaySeconds > 0) {
      if (delaySeconds.isFinite()) {
        nextAttempt = SystemClock.elapsedRealtime() + (delaySeconds * 1_000).toLong()
        main.postDelayed({ if (owner == current) pump() }, (delaySeconds * 1_000).toLong().coerceAtLeast(1))
      }
      return
    }
    // A location sample is attached only to the session that is currently capturing.
    if (sessionId == queue.current && wanted) gps.sample(System.currentTimeMillis())?.let { record.put("location", it) }
    if (healthDue) record.put("telemetry", telemetry)
    val saved = secrets.read(current, sessionId)
    // Stored credentials are rewritten to the new endpoint when FieldBleHttp allows the migration.
    if (FieldBleHttp.canMigrateEndpoint(saved.getString("endpoint"), endpoint)) {
      secrets.save(current, sessionId, endpoint, saved.getString("token"))
      saved.put("endpoint", endpoint)
    }
    // Batches carrying a location go to the located endpoint.
    val located = record.has("location") || record.rows("observations").any { it.has("location") }
    val recordEndpoint = if (located)
      saved.getString("endpoint").replace("/ble-background-observations", "/ble-background-located-observations")
    else saved.getString("endpoint")
    val nextConnection = FieldBleHttp.connection(recordEndpoint, saved.getString("token"), record)
    // A fresh token marks this attempt. After 10 seconds the timeout drops the connection and
    // schedules a retry, but only if the same attempt is still running.
    val activeFlight = UUID.randomUUID()
    flight = activeFlight
    connection = nextConnection
    val timeout = Runnable {
      if (flight == activeFlight) {
        flight = null
        connection = null
        nextConnection.disconnect()
        retry("Bağlantı bekleniyor.")
      }
    }
    main.postDelayed(timeout, 10_000)
    // The send runs on the single network thread. The clocks read just before it are used later to
    // calibrate the presence clock, and the result is handled on the main looper.
    network.execute {
        val localReferenceAt = System.currentTimeMillis()
        val localReferenceElapsed = SystemClock.elapsedRealtime()
        val sent = runCatching {
          FieldBleHttp.send(nextConnection, record)
        }
        nextConnection.disconnect()
        main.post {
          main.removeCallbacks(timeout)
          // Results from a timed-out attempt or from an owner who has since changed are thrown
          // away.
          if (flight != activeFlight || owner != current) return@post
          flight = null
          connection = null
          try {
          val response = sent.getOrElse { throw IllegalStateException("Bağlantı bekleniyor.") }
          if (response.status != 200) {
            if (response.status == 403) {
              // The 403 pause doubles with failures up to 60 s: 0 failures gives 10 s and 3
              // failures gives 60 s. The exception thrown below also passes through retry.
              deniedUntil = SystemClock.elapsedRealtime() + minOf(60_000L, (1L shl minOf(4, failures + 1)) * 5_000)
              if (queue.current == sessionId) {
                stopCaptureOnly()
                automation.tick(true)
              }
            }
            throw IllegalStateException(if (response.status == 401 || response.status == 403)
              "Alıcının gönderim yetkisini kontrol edip yeni oturum başlatın."
            else "Sunucu bağlantısı bekleniyor (${response.status}).")
          }
          // Batches carrying a location are only confirmed when the server reports
          // location_version 1. Otherwise the batch stays queued.
          if (located) check(response.body?.optInt("location_version") == 1) { "Sunucunun konum desteği bekleniyor; kayıtlar telefonda korunuyor." }
          queue.acknowledge(current, record, response.body!!)
          val hasPending = (queue.snapshot(current)["queued"] as Number).toLong() > 0
          val acknowledgedAt = SystemClock.elapsedRealtime() / 1_000.0
          uploadPolicy.acknowledged(sessionId, sessionState, hasPending, if (healthDue) signature else null, queued, acknowledgedAt)
          // The server can end the current capture by returning stop_capture.
          if (response.body!!.optBoolean("stop_capture") && queue.current == sessionId) {
            stopCaptureOnly(); automation.tick(true)
          }
          queue.calibratePresenceClock(
            current,
            record.getString("session_id"),
            Instant.parse(response.body.getString("server_time")).toEpochMilli(),
            localReferenceAt,
            localReferenceElapsed,
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
          )
          lastSent = response.body.getString("server_time")
          // A success resets the backoff and blocks unforced uploads for 5 seconds.
          uploadError = ""; failures = 0; nextAttempt = SystemClock.elapsedRealtime() + 5_000L
          // Pending rows are sent again 5 seconds later. Otherwise, health data that is due and
          // queued is sent at once.
          if (hasPending) main.postDelayed({ if (owner == current) pump() }, 5_000)
          else if (healthDue && queued) pump(true)
          // If the capture stopped after this batch was built, one more forced pump delivers the
          // stopped state.
          if (!wanted && record.getString("state") != "stopped" && queue.state() == "stopped") pump(true)
          } catch (failure: Exception) {
            retry(failure.message ?: "Sunucu yanıtı doğrulanamadı.")
          }
      }
    }
    } catch (_: Exception) {
      retry("Bekleyen ölçümlerin gönderim yetkisi okunamadı; uygulamada oturumu kontrol edin.")
    }
  }
  /**
   * Builds a comparable string from the selected telemetry fields plus two flags. The first flag
   * is set when the queue is at least 80% full, for example 800 of 1,000 bytes. The second is set
   * when the oldest pending row is at least 60 s old. A missing capacity counts as 1 byte.
   */
  private fun healthSignature(sample: JSONObject): String = listOf(
    "capacity_bytes", "capture_overflow", "capture_gap_start", "capture_gap_end",
    "capture_gap_reason", "location_sharing"
  ).joinToString("|") { sample.opt(it)?.toString() ?: "null" } + "|" +
    (sample.optDouble("queued_bytes", 0.0) / sample.optDouble("capacity_bytes", 1.0).coerceAtLeast(1.0) >= 0.8) + "|" +
    (sample.optString("oldest_pending_at").takeIf { it.isNotEmpty() && it != "null" }?.let {
      runCatching { System.currentTimeMillis() - Instant.parse(it).toEpochMilli() >= 60_000L }.getOrDefault(false)
    } ?: false)
  /**
   * The backoff doubles from 10 s (failures 1) to 20 s and 40 s, and stays capped at 60 s from
   * failures 4 on.
   */
  private fun retry(message: String) { uploadError = message; failures = minOf(4, failures + 1); nextAttempt = SystemClock.elapsedRealtime() + minOf(60_000L, (1L shl failures) * 5_000L) }

  /**
   * Creates the single instance on first use and returns it on every later call.
   */
  companion object { private var instance: FieldBleRuntime? = null; fun get(context: Context) = instance ?: FieldBleRuntime(context.applicationContext).also { instance = it } }
}
