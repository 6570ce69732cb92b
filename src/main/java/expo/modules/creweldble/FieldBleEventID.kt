/*
 * Builds UUID-shaped event ids: the timestamp fills the high 48 bits, 0x8000 is ORed in, the low
 * 12 bits take an FNV-1a hash bucket of the identity, and the low half is random.
 */
package expo.modules.creweldble

import java.util.UUID

internal object FieldBleEventID {
  fun bucket(identity: String): Int {
    var hash = 0x811c9dc5.toInt()
    for (byte in identity.toByteArray()) hash = (hash xor (byte.toInt() and 0xff)) * 0x01000193
    return hash and 0x0fff
  }

  fun make(identity: String, milliseconds: Long): String {
    val high = ((milliseconds.coerceIn(0L, 0xffff_ffff_ffffL) shl 16) or 0x8000) or bucket(identity).toLong()
    return UUID(high, UUID.randomUUID().leastSignificantBits).toString()
  }
}
