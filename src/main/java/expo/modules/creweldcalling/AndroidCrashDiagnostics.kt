/*
 * Records the last uncaught crash to a journal file so that a later launch can read it back.
 * install builds app and device metadata once and chains a handler in front of the existing
 * default. At crash time, that handler encodes the report through CrashReport and writes it
 * atomically. read returns the journal text only if it fits the size cap, parses as JSON and
 * declares schema version 1; otherwise it returns null.
 */
package expo.modules.creweldcalling

import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import org.json.JSONObject

internal object AndroidCrashDiagnostics {
    private const val journalName = "last-native-crash-v1.json"
    /**
     * A non-null value marks installation done; the method is synchronized, so concurrent calls
     * install at most once.
     */
    private var installed: Thread.UncaughtExceptionHandler? = null

    private fun journal(context: Context) =
        AtomicFile(File(context.filesDir, journalName))

    @Synchronized
    fun install(context: Context) {
        if (installed != null) return
        // With no existing default handler nothing is installed, and a later call may try again.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        try {
            val appContext = context.applicationContext
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            @Suppress("DEPRECATION")
            val build = if (Build.VERSION.SDK_INT >= 28) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            // Metadata is captured once at install time, with strings cut to 80 characters.
            val app = JSONObject()
                .put("identifier", appContext.packageName)
                .put("version", (packageInfo.versionName ?: "unknown").take(80))
                .put("build", build)
            val device = JSONObject()
                .put("release", Build.VERSION.RELEASE.take(80))
                .put("api", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER.take(80))
                .put("model", Build.MODEL.take(80))
            // Runs at crash time; the report records the timestamp and whether the crashing thread
            // is the main thread.
            val wrapper = CrashReport.handler(previous) { thread, error ->
                val encoded = CrashReport.encode(
                    error,
                    app,
                    device,
                    System.currentTimeMillis(),
                    thread == Looper.getMainLooper().thread
                ).toByteArray(Charsets.UTF_8)
                val file = journal(appContext)
                // finishWrite commits the new file; on failure, failWrite discards the partial
                // write so the previous journal survives, and the error is rethrown.
                val output = file.startWrite()
                try {
                    output.write(encoded)
                    file.finishWrite(output)
                } catch (failure: Throwable) {
                    file.failWrite(output)
                    throw failure
                }
            }
            Thread.setDefaultUncaughtExceptionHandler(wrapper)
            installed = wrapper
        } catch (_: Exception) {
            // Diagnostics must never affect app startup.
        }
    }

    /**
     * A missing file, oversized content, malformed JSON or a wrong schema all throw inside the try
     * and yield null.
     */
    fun read(context: Context): String? = try {
        val encoded = journal(context).openRead().use {
            readBytesBounded(it, CrashReport.MAX_BYTES)
        }.toString(Charsets.UTF_8)
        val payload = JSONObject(encoded)
        check(payload.optInt("schemaVersion") == 1)
        encoded
    } catch (_: Exception) {
        null
    }

    /**
     * Reads in 2 KB chunks and throws once the total would exceed the limit, so a file of exactly
     * limit bytes is accepted.
     */
    private fun readBytesBounded(input: InputStream, limit: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(2048)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) return buffer.toByteArray()
            check(buffer.size() + read <= limit)
            buffer.write(chunk, 0, read)
        }
    }
}
