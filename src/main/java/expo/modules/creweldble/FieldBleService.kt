/*
 * Runs the receiver as a foreground service whose lifetime follows the shared FieldBleRuntime.
 * Each start command checks whether scanning is wanted or automation is enabled, posts an ongoing
 * notification and then attaches the service to the runtime. The notification opens the app
 * through a deep link and offers a pause action that re-enters this service with STOP. update
 * refreshes the text, and onDestroy reports the service's end to the runtime.
 */
package expo.modules.creweldble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder

class FieldBleService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val runtime = FieldBleRuntime.get(this)
    // STOP is handled before the check below, so the pause can already decide whether the service
    // stays up.
    if (intent?.action == STOP) runtime.pause()
    if (!runtime.wanted && !runtime.automation.enabled) { finish(); return START_NOT_STICKY }

    try {
      // Creating a channel that already exists leaves its importance unchanged, so repeating this
      // on every start has no further effect.
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL, "Personel alıcısı", NotificationManager.IMPORTANCE_LOW)
      )
      val notification = notification()
      // From Q on, startForeground takes service types, and both must also be declared for the
      // service in the manifest or the call throws.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
      else startForeground(ID, notification)
      // attach runs only once the service is in the foreground; if startForeground throws, the
      // catch reports the error and attach never runs.
      runtime.attach(this)
    } catch (_: Exception) {
      runtime.stopWithError("Alıcı servisi açılamadı; arka plan ve Bluetooth izinlerini kontrol edin.")
      finish(); return START_NOT_STICKY
    }
    // START_STICKY lets the system recreate the service after it is killed while automation is
    // enabled; that restart brings a null intent, which skips the STOP branch.
    return if (runtime.automation.enabled) START_STICKY else START_NOT_STICKY
  }

  private fun notification(): Notification {
    val runtime = FieldBleRuntime.get(this)
    // The deep-link scheme comes from manifest meta-data and defaults to "norrivel".
    val scheme = packageManager.getApplicationInfo(
      packageName, PackageManager.GET_META_DATA
    ).metaData?.getString("norrivel.brandScheme") ?: "norrivel"
    val open = Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://saha-alici"))
      .setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Request codes 1 and 2 keep this service intent and the activity intent distinct;
    // FLAG_IMMUTABLE stops senders from changing them.
    val stop = PendingIntent.getService(
      this, 1, Intent(this, FieldBleService::class.java).setAction(STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Branches are tried in order: for example, wanted false with automation status "paused" skips
    // the first two and shows the paused text.
    val detail = when {
      runtime.wanted && runtime.locationSharingEnabled() ->
      "BLE taraması ve alıcı konumu paylaşımı açık."
      runtime.wanted -> "Yakındaki personel etiketleri okunuyor."
      runtime.automation.status == "paused" ->
        "Bu mesai duraklatıldı; sonraki mesai otomatik devam eder."
      else -> "Mesai bekleniyor; gözlem kaydedilmiyor."
    }
    // VISIBILITY_PRIVATE hides the detail on a secure lock screen, and setOnlyAlertOnce keeps
    // later updates silent.
    return Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.norrivel_ble_notification)
      .setContentTitle("Otomatik personel alıcısı")
      .setContentText(detail)
      .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(PendingIntent.getActivity(
        this, 2, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      ))
      .addAction(
        Notification.Action.Builder(null, "Bu mesaiyi duraklat", stop).build()
      ).build()
  }

  fun update() {
    // Posting with the same ID replaces the current notification, so calling this after runtime
    // changes refreshes its text.
    getSystemService(NotificationManager::class.java).notify(ID, notification())
  }

  /**
   * STOP_FOREGROUND_REMOVE also removes the notification before the service stops itself.
   */
  fun finish() { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
  /**
   * The runtime is told first, while the service is still alive.
   */
  override fun onDestroy() { FieldBleRuntime.get(this).serviceDestroyed(this); super.onDestroy() }

  companion object { const val START = "com.norrivel.ble.START"; const val STOP = "com.norrivel.ble.STOP";
    private const val CHANNEL = "norrivel-field-receiver"; private const val ID = 7041 }
}
