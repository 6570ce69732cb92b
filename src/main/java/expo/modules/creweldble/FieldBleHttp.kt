/*
 * Turns a receiver origin into the observations upload URL, then opens a POST for a JSON batch and
 * sends it, returning the status code and a size-capped JSON reply. connection and send work as a
 * pair on one batch. The pilot and production origins set the only origin move that migration
 * allows.
 */
package expo.modules.creweldble

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

internal object FieldBleHttp {
  // Plain http is accepted only for loopback and private LAN hosts.
  fun endpoint(api: String): String { val u = URI(api); val h = u.host ?: error("Alıcı bağlantısı geçersiz."); val lan = h in setOf("localhost","127.0.0.1") || h.matches(Regex("(?:192\\.168|10\\.\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}")); if (u.userInfo != null || u.query != null || u.fragment != null || u.path !in setOf("","/") || u.scheme !="https" && !(u.scheme=="http" && lan)) error("Alıcı bağlantısı geçersiz."); return api.trimEnd('/') + "/api/v1/ble-background-observations" }
  // The pilot origin is a setting (system property norrivel.ble.pilotOrigin) with the pilot server as its default.
  private val pilot get() = System.getProperty("norrivel.ble.pilotOrigin") ?: "http://192.168.1.108:3012"; private const val production = "https://dashboard.example"
  /**
   * Both origins pass through endpoint, so a malformed pilot setting throws here instead of
   * returning false.
   */
  fun canMigrateEndpoint(previous: String, next: String): Boolean = previous == endpoint(pilot) && next == endpoint(production)
  /**
   * Returns a copy with only api replaced when owner, company and site match, the stored api is
   * the pilot origin with or without a trailing slash, and the new api is the production origin.
   * Otherwise it returns null.
   */
  fun migrateOrigin(value: JSONObject, owner: String, company: String, site: String, api: String): JSONObject? { if (value.optString("owner_id") != owner || value.optString("company_id") != company || value.optString("site_id") != site || value.optString("api") !in setOf(pilot,"$pilot/") || api !in setOf(production,"$production/")) return null; return JSONObject(value.toString()).put("api", api) }
  /**
   * The fixed streaming length comes from this batch's serialized size, so send, which serializes
   * again, must get the same batch. Non-200 replies give a null body unless readErrorBody is set.
   */
  @Throws(IOException::class, URISyntaxException::class)
  fun connection(endpoint: String, token: String, batch: JSONObject): HttpURLConnection { val bytes = batch.toString().toByteArray(); if (bytes.size > 64*1024) error("Gönderim paketi çok büyük."); return (URI(endpoint).toURL().openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 8_000; readTimeout = 8_000; requestMethod = "POST"; doOutput = true; useCaches = false; setRequestProperty("Content-Type", "application/json"); setRequestProperty("Authorization", "BLE $token"); setFixedLengthStreamingMode(bytes.size) } }
  // Reads at most a little over 128 KiB of the response body before rejecting it.
  @Throws(IOException::class, JSONException::class)
  fun send(connection: HttpURLConnection, batch: JSONObject, readErrorBody: Boolean = false): FieldBleResponse { connection.outputStream.use { it.write(batch.toString().toByteArray()) }; val code = connection.responseCode; if (code != 200 && !readErrorBody) return FieldBleResponse(code, null); val stream = (if (code == 200) connection.inputStream else connection.errorStream ?: return FieldBleResponse(code, null)); val body = stream.use { val output = ByteArrayOutputStream(); val buffer = ByteArray(4096); while (output.size() <= 128 * 1024) { val read = it.read(buffer); if (read < 0) break; output.write(buffer, 0, read) }; output.toByteArray() }; if (body.size > 128 * 1024) error("Sunucu yanıtı çok büyük."); return FieldBleResponse(code, JSONObject(String(body))) }
}
