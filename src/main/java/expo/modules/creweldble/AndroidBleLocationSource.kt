package expo.modules.creweldble

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock

/**
 * Wraps the platform LocationManager; the outside flag only affects location requests made after
 * it is set.
 */
internal class AndroidBleLocationSource(private val context: Context) : FieldBleLocationSource {
  private val manager = context.getSystemService(LocationManager::class.java)
  private var outside = false

  override fun outside(value: Boolean) { outside = value }

  /**
   * Returns 2 when fine location is granted, 1 when only coarse is granted, otherwise 0; fine is
   * checked first, so holding both gives 2.
   */
  override fun permission(): Int = if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 2 else if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) 1 else 0

  override fun servicesEnabled(): Boolean = manager.isLocationEnabled

  /**
   * A provider whose enabled check throws counts as disabled, so the result may be empty.
   */
  override fun providers(): Set<String> = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }.toSet()

  @SuppressLint("MissingPermission")
  override fun request(provider: String, listener: LocationListener) {
    // Outside mode asks for updates every 60 seconds and after 25 metres of movement; otherwise
    // every 5 seconds at any distance, delivered on the main looper.
    manager.requestLocationUpdates(
      provider,
      if (outside) 60_000L else 5_000L,
      if (outside) 25f else 0f,
      listener,
      Looper.getMainLooper(),
    )
  }

  override fun remove(listener: LocationListener) = manager.removeUpdates(listener)

  override fun wallTime(): Long = System.currentTimeMillis()
  /**
   * Counts time since boot, including sleep, so intervals stay steady when wall time changes.
   */
  override fun elapsedNanos(): Long = SystemClock.elapsedRealtimeNanos()
}
