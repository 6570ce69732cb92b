package expo.modules.creweldcalling

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean

object CrashReport {
    const val MAX_BYTES = 32 * 1024

    fun encode(
        error: Throwable,
        app: JSONObject,
        os: JSONObject,
        timestampMs: Long,
        mainThread: Boolean,
    ): String {
        // The identity set stops cause cycles. At most 4 causes with 16 frames each are kept.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val causes = JSONArray()
        var current: Throwable? = error
        while (current != null && seen.add(current) && causes.length() < 4) {
            val frames = JSONArray()
            current.stackTrace.take(16).forEach { frame ->
                frames.put(JSONObject()
                    .put("owner", frame.className.take(160).whitelisted())
                    .put("method", frame.methodName.take(80).whitelisted())
                    .put("line", frame.lineNumber.coerceAtLeast(-1)))
            }
            causes.put(JSONObject()
                .put("type", current.javaClass.name.take(160).whitelisted())
                .put("frames", frames))
            current = current.cause
        }
        val record = JSONObject()
            .put("schemaVersion", 1)
            .put("timestampMs", timestampMs)
            .put("app", app)
            .put("os", os)
            .put("mainThread", mainThread)
            .put("causes", causes)
            .toString()
        // Throws IllegalStateException when the record is over 32768 UTF-8 bytes.
        check(record.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "Diagnostic record too large" }
        return record
    }

    fun handler(
        previous: Thread.UncaughtExceptionHandler,
        capture: (Thread, Throwable) -> Unit,
    ): Thread.UncaughtExceptionHandler {
        val inProgress = AtomicBoolean(false)
        // Only the first crash is captured; the previous handler always runs.
        return Thread.UncaughtExceptionHandler { thread, error ->
            try {
                // Only the first crash is captured. Failures inside capture are swallowed so the
                // previous handler still runs.
                if (inProgress.compareAndSet(false, true)) runCatching { capture(thread, error) }
            } finally {
                previous.uncaughtException(thread, error)
            }
        }
    }

    /**
     * Any name with a character outside this set is replaced with "redacted".
     */
    private fun String.whitelisted(): String =
        if (Regex("[A-Za-z0-9_.$<>-]+").matches(this)) this else "redacted"
}
