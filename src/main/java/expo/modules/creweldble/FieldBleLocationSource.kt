/*
 * Supplies providers, service and permission state, both clocks, listener registration, and an
 * outside-boundary hook that defaults to doing nothing.
 */
package expo.modules.creweldble

import android.location.LocationListener

internal interface FieldBleLocationSource {
    fun providers(): Set<String>
    fun servicesEnabled(): Boolean
    fun permission(): Int
    fun wallTime(): Long
    fun elapsedNanos(): Long
    @Suppress("DEPRECATION")
    fun request(provider: String, listener: LocationListener)
    fun remove(listener: LocationListener)
    fun outside(value: Boolean) = Unit
}
