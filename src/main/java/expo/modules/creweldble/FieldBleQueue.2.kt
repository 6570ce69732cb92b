package expo.modules.creweldble

import org.json.JSONArray
import org.json.JSONObject

/**
 * getJSONArray throws JSONException when the key is missing or is not an array.
 */
fun JSONObject.stringList(key: String): List<String> {
  val values = getJSONArray(key); return (0 until values.length()).map(values::getString)
}

fun JSONObject.rows(key: String): List<JSONObject> {
  val values = getJSONArray(key); return (0 until values.length()).map(values::getJSONObject)
}

/**
 * JSONObject.NULL is a sentinel object, not Kotlin null, so it is matched before the else branch
 * would pass it through unchanged.
 */
fun JSONObject.toNativeMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
  // Recursively turns JSON values into plain maps, lists and nulls.
  fun convert(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.toNativeMap()
    is JSONArray -> (0 until value.length()).map { index -> convert(value.get(index)) }
    else -> value
  }
  convert(get(key))
}
