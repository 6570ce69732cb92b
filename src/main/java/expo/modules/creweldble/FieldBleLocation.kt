/*
 * Runs location capture for one owner and session against a site boundary, keeping at most one
 * accepted fix as a JSON point. sync decides whether updates should run and when to restart them.
 * onLocationChanged filters each fix, classifies it against the boundary and stores fixes that
 * fall inside. sample, snapshot and sharingReport read that shared state (started, status, point,
 * acceptedAt) back out. The provider callbacks re-enter sync with the last stored arguments, and
 * stop clears everything and reports not-outside to the source.
 */
package expo.modules.creweldble

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal class FieldBleLocation(
    context: Context,
    private val source: FieldBleLocationSource = AndroidBleLocationSource(context),
    private val capturing: () -> Boolean
) : LocationListener {
    /**
     * Holds one boolean per owner key, and sync does nothing but stop unless the flag is true.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("norrivel.ble.location", Context.MODE_PRIVATE)
    private var owner: String? = null
    private var session: String? = null
    /**
     * Wall-clock expiry of the session in milliseconds; at or past it, samples are withheld and
     * fixes send control back to sync.
     */
    private var end = 0L
    private var startedAt = 0L
    /**
     * Elapsed-realtime nanoseconds of the fix behind point; 0 means none and counts as stale.
     */
    private var acceptedAt = 0L
    /**
     * Nanoseconds of the last request batch; null makes the next sync treat a start as due.
     */
    private var lastStart: Long? = null
    private var attemptedProviders: Set<String> = emptySet()
    private var permission = 0
    private var wasForeground = false
    private var started = false
    private var outside = false
    private var confirmedOutside = false
    private var foreground = false
    /**
     * latestElapsed and latestWall hold the newest filtered fix's timestamps, so each later fix
     * must be strictly newer in elapsed time and not older in wall time.
     */
    private var latestElapsed = 0L
    private var latestWall = 0L
    private var point: JSONObject? = null
    private var policy: JSONObject? = null
    private var boundary: FieldBleBoundary? = null
    private var status = "disabled"

    /**
     * Enabling only records the flag, and updates begin on a later sync; disabling also ends the
     * whole session.
     */
    fun setEnabled(owner: String, enabled: Boolean) {
        preferences.edit().putBoolean(owner, enabled).apply()
        if (!enabled) stop()
    }

    fun sync(
        owner: String?,
        session: String?,
        expires: Long,
        foreground: Boolean = false,
        policy: JSONObject? = null
    ) {
        // A missing owner or session, a disabled flag, capture off or an expired session resets
        // all state.
        if (owner == null || session == null || !preferences.getBoolean(owner, false) || !capturing() || expires <= source.wallTime()) return stop()
        // Switching owner or session stops first so no point or filter state carries over.
        if (this.owner != owner || this.session != session) stop()
        this.owner = owner
        this.session = session
        this.end = expires
        this.foreground = foreground
        val nextBoundary = FieldBleBoundary.parse(policy)
        // The point was classified against the old boundary, so it is dropped when the version or
        // points differ.
        if (nextBoundary?.version != boundary?.version) point = null
        else if (nextBoundary?.points != boundary?.points) point = null
        this.policy = policy
        boundary = nextBoundary
        if (boundary == null) return stopUpdates("boundary-required")
        if (boundary!!.validUntil <= source.wallTime()) return stopUpdates("boundary-expired")
        val current = source.permission()
        // A permission value of 0 blocks updates; storing it makes a later grant count as a
        // change.
        if (current == 0) {
            stopUpdates("permission-required")
            this.permission = current
            wasForeground = false
            return
        }
        if (!source.servicesEnabled()) {
            stopUpdates("services-off")
            lastStart = null
            wasForeground = false
            return
        }
        val providers = source.providers()
        val now = source.elapsedNanos()
        // True only on the sync where foreground turns from false to true.
        val appVisible = foreground && !wasForeground
        val providersChanged = providers != attemptedProviders || current != permission
        wasForeground = foreground
        permission = current
        if (providers.isEmpty()) {
            stopUpdates("locating")
            attemptedProviders = providers
            return
        }
        // Updates are restarted when no fix was accepted, or none was started, within the last 90 s.
        val stale = acceptedAt == 0L || now - acceptedAt > 90_000_000_000
        // retry holds when nothing was started yet or the last start is at least 90 s old; e.g.
        // start at 0 s with no accepted fix, sync at 100 s, so stale and retry both hold and
        // updates restart.
        val retry = lastStart?.let { now - it >= 90_000_000_000 } ?: true
        // A restart keeps the current point (preservePoint is true).
        if (started && (providersChanged || appVisible && stale || stale && retry)) stopUpdates("locating", true)
        if (!started && (providersChanged || appVisible || retry)) {
            startedAt = now
            lastStart = now
            attemptedProviders = providers
            status = "locating"
            try {
                // A provider that fails with any other exception is skipped, and updates count as
                // started only if at least one request succeeded; a SecurityException aborts the
                // whole batch.
                var accepted = 0
                providers.forEach {
                    try {
                        source.request(it, this)
                        accepted += 1
                    } catch (error: SecurityException) {
                        throw error
                    } catch (_: Exception) {}
                }
                started = accepted > 0
            } catch (_: SecurityException) {
                stopUpdates("permission-required")
                permission = source.permission()
            }
        }
    }

    /**
     * Removal failures are ignored; the filter timestamps are cleared so fixes after a restart are
     * not compared with older ones.
     */
    private fun stopUpdates(state: String, preservePoint: Boolean = false) {
        runCatching { source.remove(this) }
        started = false
        if (!preservePoint) point = null
        acceptedAt = 0L
        latestElapsed = 0L
        latestWall = 0L
        status = state
    }

    fun stop() {
        stopUpdates("idle")
        owner = null
        session = null
        end = 0L
        acceptedAt = 0L
        lastStart = null
        attemptedProviders = emptySet()
        permission = 0
        wasForeground = false
        foreground = false
        policy = null
        boundary = null
        outside = false
        confirmedOutside = false
        source.outside(false)
    }

    /**
     * Returns a copy of point only while the session is valid and observedAt is 0 to 15 s after
     * measured_at; e.g. measured 10_000 and observedAt 24_000 returns it, while 26_000 returns
     * null.
     */
    fun sample(observedAt: Long): JSONObject? {
        val current = point ?: return null
        if (status != "ready" || !started || !capturing() || source.wallTime() >= end) return null
        if ((boundary?.validUntil ?: 0L) <= source.wallTime() || source.permission() == 0 || !source.servicesEnabled()) return null
        val measured = Instant.parse(current.getString("measured_at")).toEpochMilli()
        return JSONObject(current.toString()).takeIf { observedAt >= measured && observedAt - measured <= 15_000 }
    }

    /**
     * Only answers for the matching unexpired owner and session, with a policy whose
     * location_status_version is 1 and a parsed boundary.
     */
    fun sharingReport(owner: String, session: String): JSONObject? {
        if (this.owner != owner || this.session != session || end <= source.wallTime()) return null
        policy?.takeIf {
            it.optInt("location_status_version") == 1
        } ?: return null
        val acceptedBoundary = boundary ?: return null
        return JSONObject()
            .put("state", snapshot(owner)["locationStatus"] ?: "idle")
            .put("policy_version", acceptedBoundary.version)
    }

    fun snapshot(owner: String): Map<String, Any?> {
        val current = if (this.owner == owner) sample(source.wallTime()) else null
        // lastLocation is offered only when no current sample exists, the same validity checks
        // pass, and the point is under 4 h (14_400_000 ms) old and not in the future.
        val lastLocation = point?.takeIf {
            this.owner == owner && current == null && started && capturing() && source.wallTime() < end &&
                (boundary?.validUntil ?: 0L) > source.wallTime() && source.permission() > 0 &&
                source.servicesEnabled() && status in setOf("ready", "locating", "boundary-uncertain")
        }?.takeIf {
            val age = source.wallTime() - Instant.parse(it.getString("measured_at")).toEpochMilli()
            age in 0 until 4 * 60 * 60 * 1_000
        }
        // After a confirmed outside fix, locating and boundary-uncertain both read as
        // outside-site; ready without a fresh sample reads as locating.
        val visible = when {
            this.owner != owner -> "idle"
            confirmedOutside && (status == "locating" || status == "boundary-uncertain") -> "outside-site"
            started && current == null && status == "ready" -> "locating"
            else -> status
        }
        return mapOf("locationEnabled" to preferences.getBoolean(owner, false), "locationStatus" to visible) +
            (current?.let { mapOf("location" to it.toNativeMap()) } ?: emptyMap()) +
            (lastLocation?.let { mapOf("lastLocation" to it.toNativeMap()) } ?: emptyMap())
    }

    override fun onLocationChanged(fix: Location) {
        // When state no longer allows capture, sync is re-run with the stored arguments so it can
        // stop or restart.
        if (!started || !capturing() || source.wallTime() >= end) return sync(owner, session, end, foreground, policy)
        if ((boundary?.validUntil ?: 0L) <= source.wallTime() || source.permission() == 0 || !source.servicesEnabled()) return sync(owner, session, end, foreground, policy)
        val now = source.wallTime()
        val age = source.elapsedNanos() - fix.elapsedRealtimeNanos
        // Fixes are dropped unless accuracy is 0 to 5000 m, latitude is within ±85.05112878, and
        // the fix came after startedAt, is at most 15 s old by both clocks, is not in the future
        // and is newer than the last fix.
        if (!fix.hasAccuracy() || !fix.accuracy.isFinite() || fix.accuracy < 0f || fix.accuracy > 5_000f ||
            !fix.latitude.isFinite() || !fix.longitude.isFinite() || fix.latitude !in -85.05112878..85.05112878 || fix.longitude !in -180.0..180.0 ||
            fix.elapsedRealtimeNanos < startedAt || fix.time > now || now - fix.time > 15_000 || age !in 0..15_000_000_000 ||
            fix.elapsedRealtimeNanos <= latestElapsed || fix.time < latestWall) return
        latestElapsed = fix.elapsedRealtimeNanos
        latestWall = fix.time
        val containment = boundary?.classify(fix.latitude, fix.longitude, fix.accuracy.toDouble()) ?: "uncertain"
        val nextOutside = containment == "outside"
        // On crossing inside/outside, the source is told and the listener is re-registered on the
        // attempted providers; failures are ignored.
        if (outside != nextOutside) {
            outside = nextOutside
            source.outside(nextOutside)
            runCatching {
                source.remove(this)
                attemptedProviders.forEach { source.request(it, this) }
            }
        }
        // An outside fix clears the point and marks outside as confirmed; an uncertain fix keeps
        // the point.
        if (containment != "inside") {
            if (nextOutside) {
                point = null
                confirmedOutside = true
            }
            return run { status = if (nextOutside) "outside-site" else "boundary-uncertain" }
        }
        confirmedOutside = false
        val current = point
        if (current != null) {
            // A recent point is kept when the new fix is clearly less accurate.
            val currentAge = source.elapsedNanos() - acceptedAt
            val currentWall = now - Instant.parse(current.getString("measured_at")).toEpochMilli()
            // E.g. current accuracy 8 gives a threshold of max(10, 12) = 12, so a 15 m fix is
            // ignored but an 11 m fix replaces it.
            if (currentAge in 0..15_000_000_000 && currentWall in 0..15_000 &&
                    fix.accuracy > maxOf(10.0, current.getDouble("accuracy") * 1.5)) { status = "ready"; return }
        }
        acceptedAt = fix.elapsedRealtimeNanos
        // isMock is used on API 31+, the deprecated isFromMockProvider before.
        val reportedMock = if (Build.VERSION.SDK_INT >= 31) fix.isMock else @Suppress("DEPRECATION") fix.isFromMockProvider
        point = JSONObject()
            .put("id", UUID.randomUUID().toString()).put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracy", fix.accuracy).put("measured_at", Instant.ofEpochMilli(fix.time).toString())
            .put("mocked", reportedMock)
        status = "ready"
    }

    @Deprecated("Legacy Android callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    /**
     * Provider enable and disable both re-run sync with the last arguments.
     */
    override fun onProviderEnabled(provider: String) { sync(owner, session, end, foreground, policy) }
    override fun onProviderDisabled(provider: String) { sync(owner, session, end, foreground, policy) }
}
