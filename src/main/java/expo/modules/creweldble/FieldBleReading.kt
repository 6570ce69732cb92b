/*
 * Pairs a tag identity string with a batteryMv value that may be null.
 */
package expo.modules.creweldble

data class FieldBleReading(val identity: String, val batteryMv: Int?)
