package com.kkmcn.kbeaconlib2.KBAdvPackage

/**
 * A KBeacon system packet, carried as Eddystone (FEAA) service data or as manufacturer 0x0A53
 * data: frame type 0x22, model, battery percent, the 6-byte serial (the beacon's MAC), then the
 * firmware version's two bytes.
 */
internal object NorrivelSystemPacket {
    private const val SYSTEM = 0x22.toByte()
    private const val LENGTH = 11

    fun serial(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size < LENGTH || bytes[0] != SYSTEM) return null
        return bytes.copyOfRange(3, 9).joinToString("") { "%02X".format(it.toInt() and 0xff) }
    }
}
