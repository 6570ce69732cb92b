/*
 * Turns the raw advertisement payloads of one device into readings. Serials come from the system
 * and manufacturer packets through NorrivelSystemPacket, plus one built from a six-byte extended
 * payload. They are normalized and validated. A standard iBeacon frame becomes a reading only when
 * its identifier appears in the alias map.
 */
package expo.modules.creweldble

import com.kkmcn.kbeaconlib2.KBAdvPackage.NorrivelSystemPacket
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

internal object KBeaconReading {
    private val serialFormat = Regex("[0-9A-F]{12}")

    fun decode(
        system: ByteArray?,
        manufacturer: ByteArray?,
        extended: ByteArray?,
        apple: ByteArray?,
        aliases: Map<String, String>
    ): List<FieldBleReading> {
        val serials = mutableListOf<String>()
        NorrivelSystemPacket.serial(system)?.let(serials::add)
        NorrivelSystemPacket.serial(manufacturer)?.let(serials::add)
        // The last three bytes are appended as uppercase hex after a fixed prefix: bytes 0A FF 01
        // give the prefix followed by 0AFF01.
        if (extended != null && extended.size == 6 && extended[1] == 0.toByte() && extended[2] == 1.toByte()) {
            serials += "BC5729" + extended.copyOfRange(3, 6).joinToString("") {
                "%02X".format(it.toInt() and 0xff)
            }
        }
        val result = mutableListOf<FieldBleReading>()
        // Colons are stripped and letters uppercased, so a value must reduce to exactly 12 hex
        // digits that are not all zeros or all F; duplicates from different packets are kept.
        serials.asSequence()
            .map { it.replace(":", "").uppercase(Locale.ROOT) }
            .filter { serialFormat.matches(it) && it != "000000000000" && it != "FFFFFFFFFFFF" }
            .forEach { result += FieldBleReading("kbeacon:$it", null) }
        // An iBeacon frame is 0x02 0x15, a 16-byte UUID, a 2-byte major, a 2-byte minor and a
        // power byte, read big-endian from offset 2.
        if (aliases.isNotEmpty() && apple != null && apple.size == 23 && apple[0] == 0x02.toByte() && apple[1] == 0x15.toByte()) {
            val buffer = ByteBuffer.wrap(apple, 2, 20)
            val uuid = UUID(buffer.long, buffer.long)
            // Masking makes the value unsigned, so the bytes FF FF give 65535 rather than -1.
            val major = buffer.short.toInt() and 0xffff
            val minor = buffer.short.toInt() and 0xffff
            // The alias value, not the iBeacon key, becomes the reading identifier.
            aliases["ibeacon:$uuid:$major:$minor"]?.let {
                result += FieldBleReading(it, null)
            }
        }
        return result
    }
}
