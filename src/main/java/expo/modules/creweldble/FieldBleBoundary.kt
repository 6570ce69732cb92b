/*
 * Classifies a position against a polygon boundary as inside, outside or uncertain. Vertices are
 * projected to metres around the position, and an even-odd ray cast decides containment. A fix
 * whose distance to the nearest edge is within its accuracy plus five metres counts as uncertain.
 * parse builds instances from JSON and returns null on any bad input.
 */
package expo.modules.creweldble

import java.time.Instant
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import org.json.JSONObject

internal class FieldBleBoundary private constructor(val points: List<Pair<Double, Double>>, val version: Int, val validUntil: Long) {
  fun contains(latitude: Double, longitude: Double, accuracy: Double): Boolean =
    classify(latitude, longitude, accuracy) == "inside"

  fun classify(latitude: Double, longitude: Double, accuracy: Double): String {
    // Accuracy must lie between 0 and 100 metres, or the fix is not trusted.
    if (!latitude.isFinite() || !longitude.isFinite() || !accuracy.isFinite() || accuracy < 0 || accuracy > 100) return "uncertain"
    val latitudeRadians = PI * latitude / 180
    // Each point is read as a (longitude, latitude) pair and projected equirectangularly at about
    // 111,195 m per degree. The projection puts the queried position at the origin, where both the
    // ray and the distance measure start.
    val p = points.map { point ->
      Pair(111_195 * (point.first - longitude) * cos(latitudeRadians), 111_195 * (point.second - latitude))
    }
    var previous = p.lastIndex
    var inside = false
    var distance = Double.POSITIVE_INFINITY
    p.forEachIndexed { index, current ->
      val previousPoint = p[previous]
      val edgeX = previousPoint.first - current.first
      val edgeY = previousPoint.second - current.second
      // Ray-casting crossing test along the positive x axis.
      if (current.second > 0 != previousPoint.second > 0 &&
        0.0 < current.first + edgeX * -current.second / edgeY
      ) {
        inside = inside.not()
      }
      val lengthSquared = edgeX * edgeX + edgeY * edgeY
      // A repeated consecutive vertex makes a zero-length edge, and the whole result becomes
      // uncertain.
      if (lengthSquared == 0.0) return "uncertain"
      // This finds the point on the edge nearest the origin, clamped to the segment's ends.
      val ratio = (-(current.first * edgeX + current.second * edgeY) / lengthSquared).coerceIn(0.0, 1.0)
      distance = min(distance, hypot(current.first + edgeX * ratio, current.second + edgeY * ratio))
      previous = index
    }
    // Positions within the fix accuracy plus five metres of an edge are inconclusive.
    if (distance <= accuracy + 5) return "uncertain"
    return if (inside) "inside" else "outside"
  }

  companion object {
    fun parse(value: JSONObject?): FieldBleBoundary? = runCatching {
      require(value != null)
      val polygon = value.getJSONArray("polygon")
      // The polygon needs 3 to 64 vertices, and the second coordinate is limited to ±85 degrees.
      require(polygon.length() in 3..64)
      val points = (0 until polygon.length()).map { index ->
        val point = polygon.getJSONArray(index)
        require(point.length() == 2)
        Pair(point.getDouble(0), point.getDouble(1))
      }
      require(points.all { it.first.isFinite() && it.second.isFinite() && abs(it.first) <= 180 && abs(it.second) <= 85 })
      val version = value.getInt("version")
      require(version > 0)
      FieldBleBoundary(points, version, Instant.parse(value.getString("valid_until")).toEpochMilli())
    }.getOrNull()
  }
}
