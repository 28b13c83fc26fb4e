/*
 * Wraps a 7-byte clock setting in a ByteBuffer: a two-byte year, then one byte each for month,
 * date, hour, minute and second, all accessed at absolute offsets.
 */
package kr.co.obriria.smartashley.structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

class RTCConfigPacket {
    private var byteBuffer: ByteBuffer

    var bytes: ByteArray
        get() {
            byteBuffer.position(0)
            return byteBuffer.array()
        }
        set(data) {
            byteBuffer.position(0)
            byteBuffer.put(data)
        }

    var year: Int
        get() {
            // The two bytes are big-endian, so 0x07 0xE8 gives 2024 and 0x08 0x00 gives 2048.
            return ((byteBuffer.get(IDX_YEAR).toInt() and 0xFF) shl 8) + (byteBuffer.get(IDX_YEAR + 1).toInt() and 0xFF)
        }
        set(data) {
            // Splits the year into high and low bytes through its hex text, for example 2024 gives
            // 7e8, padded to 07e8, then 0x07 and 0xE8; the single pad assumes three or four hex
            // digits, meaning years 256 to 65535.
            var strData = Integer.toHexString(data)
            if (strData.length < 4) {
                strData = "0$strData"
            }

            val dataH = Integer.parseInt(strData.substring(0, 2), 16).toByte()
            val dataL = Integer.parseInt(strData.substring(2, 4), 16).toByte()


            // Written high byte first by hand, independent of the buffer's little-endian order.
            byteBuffer.put(IDX_YEAR, dataH)
            byteBuffer.put(IDX_YEAR + 1, dataL)
        }

    /**
     * Month through second are read as signed bytes, which returns the stored number for clock
     * values up to 127.
     */
    var month: Int
        get() = byteBuffer.get(IDX_MONTH).toInt()
        set(data) {
            byteBuffer.put(IDX_MONTH, data.toByte())
        }

    var date: Int
        get() = byteBuffer.get(IDX_DATE).toInt()
        set(data) {
            byteBuffer.put(IDX_DATE, data.toByte())
        }

    var hour: Int
        get() = byteBuffer.get(IDX_HOUR).toInt()
        set(data) {
            byteBuffer.put(IDX_HOUR, data.toByte())
        }

    var min: Int
        get() = byteBuffer.get(IDX_MIN).toInt()
        set(data) {
            byteBuffer.put(IDX_MIN, data.toByte())
        }

    var sec: Int
        get() = byteBuffer.get(IDX_SEC).toInt()
        set(data) {
            byteBuffer.put(IDX_SEC, data.toByte())
        }

    constructor() {
        val data = ByteArray(PACKET_SIZE)
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Leaves all seven bytes zero with the position at 7, so the bytes accessors reset the
        // position before use.
        byteBuffer.put(data)
    }

    constructor(data: ByteArray) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Requires at least 7 input bytes; only the first 7 are copied.
        byteBuffer.put(data, 0, PACKET_SIZE)
    }

    companion object {
        /**
         * The sizes add up to 7, giving indexes YEAR 0, MONTH 2, DATE 3, HOUR 4, MIN 5 and SEC 6.
         */
        const val PACKET_SIZE = 7

        const val SIZE_YEAR = 2
        const val SIZE_MONTH = 1
        const val SIZE_DATE = 1
        const val SIZE_HOUR = 1
        const val SIZE_MIN = 1
        const val SIZE_SEC = 1

        const val IDX_YEAR = 0
        const val IDX_MONTH = IDX_YEAR + SIZE_YEAR
        const val IDX_DATE = IDX_MONTH + SIZE_MONTH
        const val IDX_HOUR = IDX_DATE + SIZE_DATE
        const val IDX_MIN = IDX_HOUR + SIZE_HOUR
        const val IDX_SEC = IDX_MIN + SIZE_MIN
    }
}
