/*
 * Bounds the gap between wall time and server time. measure derives a sample from one round trip,
 * and uncertainty ages it using monotonic time. Both return null when the two clocks disagree by
 * more than 2 s.
 */
package expo.modules.creweldble

import kotlin.math.abs

data class FieldBleClockSample(val wall: Long, val mono: Long, val error: Long) {
  fun uncertainty(wall: Long, mono: Long): Long? {
    val elapsed = mono - this.mono
    if (elapsed !in 0..300_000 || abs(wall - this.wall - elapsed) > 2_000) return null
    // The bound grows by 1 ms per started 10 s of elapsed time.
    return error + abs(wall - this.wall - elapsed) + (elapsed + 9_999) / 10_000
  }

  companion object {
    fun measure(server: Long, sentWall: Long, sentMono: Long, wall: Long, mono: Long): FieldBleClockSample? {
      val round = mono - sentMono // round trip measured on the monotonic clock
      if (round !in 0..10_000 || abs(wall - sentWall - round) > 2_000) return null
      // With a 400 ms round trip, the server time is compared with the wall time minus 200 ms, and
      // 202 ms is added for the half-trip plus margin.
      return FieldBleClockSample(wall, mono, abs(wall - round / 2 - server) + (round + 1) / 2 + 2)
    }
  }
}
