/*
 * Pairs an integer status with a JSON body that may be null.
 */
package expo.modules.creweldble

import org.json.JSONObject

data class FieldBleResponse(val status: Int, val body: JSONObject?)
