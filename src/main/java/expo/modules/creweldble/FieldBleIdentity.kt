/*
 * Maps BLE advertisements from a local address to an allowed identity. A beacon frame proves and
 * binds the identity, and later telemetry from that address counts only while the proof is under
 * ten minutes old and both counters advance. Bindings and conflicts persist until invalidate or
 * reset, and reason explains the last result.
 */
package expo.modules.creweldble

internal class FieldBleIdentity {
  /**
   * An address that shows two identities stays in conflicts until invalidate or reset.
   */
  private var allowed: Set<String> = emptySet(); private val bindings = linkedMapOf<String, Binding>(); private val conflicts = linkedSetOf<String>()
  var reason = "unidentified"
    private set

  private data class Binding(val identity: String, var provedAt: Long, var count: Long? = null, var ticks: Long? = null)
  fun reset(identities: Set<String>) { allowed = identities; invalidate() }
  fun invalidate() { bindings.clear(); conflicts.clear() }

  fun resolve(local: String, data: Map<String, ByteArray>, now: Long, extra: List<FieldBleReading> = emptyList()): FieldBleReading? {
    reason = "unidentified"
    // Once 10,000 addresses are tracked, only already known ones are processed.
    if (bindings.size + conflicts.size >= 10_000 && local !in bindings && local !in conflicts) return null
    // Full base-UUID keys shrink to their short form, e.g. FEAA, so the lookups below match.
    val services = data.mapKeys { (k, _) -> k.uppercase().removePrefix("0000").removeSuffix("-0000-1000-8000-00805F9B34FB") }
    val beacons = services.filterKeys { it in setOf("FEAB", "FEAC") }.filterValues { it.size == 15 && it[0] == 0x40.toByte() }
    // Each frame yields "moko:" plus bytes 7 to 12 as twelve hex digits, and extra identities join
    // the same set.
    val signed = beacons.values.map { "moko:" + it.sliceArray(7..12).joinToString("") { b -> "%02X".format(b.toInt() and 255) } }.toSet() + extra.map { it.identity }
    if (local in conflicts) return null.also { reason = "identity-conflict" }
    val existing = bindings[local]
    if (signed.size > 1) { conflicts += local; bindings.remove(local); reason = "identity-conflict"; return null }
    // A bound address advertising a different identity is treated as a conflict.
    if (existing != null && signed.any { it != existing.identity }) { conflicts += local; bindings.remove(local); reason = "identity-conflict"; return null }
    signed.firstOrNull()?.let { id ->
      if (id !in allowed) return null.also { reason = "not-allocated" }
      val existing = bindings[local] ?: Binding(id, now)
      existing.provedAt = now; bindings[local] = existing
      extra.firstOrNull { it.identity == id }?.let { reason = "kbeacon-info"; return it }
      reason = "device-info"
      // This line is reached only when the id came from a beacon frame, so beacons is non-empty.
      return FieldBleReading(id, voltage(beacons.values.first(), 3))
    }
    if (existing == null) return null
    // The binding is dropped when the proof is older than ten minutes or the clock went backwards.
    if (now < existing.provedAt || now - existing.provedAt > 10 * 60_000) { bindings.remove(local); reason = "identity-expired"; return null }
    // Telemetry frame: counters must both advance to be accepted.
    val telemetry = services["FEAA"]?.takeIf { it.size == 14 && it[0] == 0x20.toByte() && it[1] == 0.toByte() } ?: return null
    val count = uint32(telemetry, 6); val ticks = uint32(telemetry, 10)
    val previousCount = existing.count; val previousTicks = existing.ticks
    if (previousCount == null || previousTicks == null) { existing.count = count; existing.ticks = ticks; reason = "tlm-baseline"; return null }
    if (count < previousCount || ticks < previousTicks) { bindings.remove(local); reason = "tlm-regressed"; return null }
    // From count 5 and ticks 100, a frame with 6 and 101 is accepted, 6 and 100 is a duplicate,
    // and count 4 regresses.
    if (count == previousCount || ticks == previousTicks) { reason = "tlm-duplicate"; return null }
    existing.count = count; existing.ticks = ticks
    reason = "bound-tlm"
    return FieldBleReading(existing.identity, voltage(telemetry, 2))
  }

  /**
   * Reads a big-endian 16-bit value in the range 1..6000, so 0x0B 0xB8 gives 3000 and zero gives
   * null.
   */
  private fun voltage(bytes: ByteArray, offset: Int): Int? = ((bytes[offset].toInt() and 255) shl 8 or (bytes[offset + 1].toInt() and 255)).takeIf { it in 1..6000 }
  /**
   * Reads a big-endian unsigned 32-bit value into a Long, so 00 00 01 00 gives 256.
   */
  private fun uint32(bytes: ByteArray, offset: Int): Long = bytes.sliceArray(offset until offset + 4).fold(0L) { value, it -> (value shl 8) or (it.toLong() and 255) }
}
