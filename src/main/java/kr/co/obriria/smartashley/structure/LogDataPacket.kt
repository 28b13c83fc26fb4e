/*
 * Wraps a fixed 32-byte log record in a ByteBuffer and reads or writes its fields at the fixed
 * offsets set in the companion object. Date, time and event accessors use absolute indexes, so
 * they ignore the buffer position. The userID and authData getters first use the event code and
 * the device type in BaseApplication to decide whether the field is shown. When it is not shown,
 * they return an empty string.
 */
package kr.co.obriria.smartashley.structure

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kr.co.obriria.smartashley.common.BaseApplication

class LogDataPacket {
    /**
     * The bytes getter hands out this buffer's backing array, so writes to that array change this
     * packet.
     */
    private var byteBuffer: ByteBuffer

    var bytes: ByteArray
        get() {
            // Resets the position so a later relative put through the setter starts at offset 0.
            byteBuffer.position(0)
            return byteBuffer.array()
        }
        set(data) {
            // Relative put from offset 0: shorter data leaves the tail unchanged, and data longer
            // than 32 bytes throws BufferOverflowException.
            byteBuffer.position(0)
            byteBuffer.put(data)
        }

    /**
     * Stored as an unsigned offset from 2000, so byte 0x18 reads as 2024 and the readable range is
     * 2000 to 2255; the setter keeps only the low eight bits of data minus 2000.
     */
    var year: Int
        get() = (byteBuffer.get(IDX_YEAR).toInt() and 0xFF) + 2000
        set(data) {
            byteBuffer.put(IDX_YEAR, (data - 2000).toByte())
        }

    /**
     * Each one-byte field is masked with 0xFF so that stored values 128 to 255 read back positive
     * rather than negative.
     */
    var month: Int
        get() = byteBuffer.get(IDX_MONTH).toInt() and 0xFF
        set(data) {
            byteBuffer.put(IDX_MONTH, data.toByte())
        }

    var date: Int
        get() = byteBuffer.get(IDX_DATE).toInt() and 0xFF
        set(data) {
            byteBuffer.put(IDX_DATE, data.toByte())
        }

    var hour: Int
        get() = byteBuffer.get(IDX_HOUR).toInt() and 0xFF
        set(data) {
            byteBuffer.put(IDX_HOUR, data.toByte())
        }

    var min: Int
        get() = byteBuffer.get(IDX_MIN).toInt() and 0xFF
        set(data) {
            byteBuffer.put(IDX_MIN, data.toByte())
        }

    var sec: Int
        get() = byteBuffer.get(IDX_SEC).toInt() and 0xFF
        set(data) {
            byteBuffer.put(IDX_SEC, data.toByte())
        }

    var event: Int
        get() = byteBuffer.get(IDX_EVENT).toInt() and 0xFF
        set(data) {
            byteBuffer.put(IDX_EVENT, data.toByte())
        }

    val userID: String
        get() {
            var UID = ""
            var hex: String
            var bPrintUID = false
            if (BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY) {  //장치 타입 9는 이벤트별로 판단
                bPrintUID = printUID(event)
            } else {                       //그 외 장치: 0x60~0x6b or 0x86~0x8b or 0xd0~0xd9
                if (0x86 <= event && 0x8B >= event || 0x60 <= event && 0x6b >= event || 0xD0 <= event && 0xD9 >= event)
                    bPrintUID = true
            }

            if (bPrintUID) {
                var i = 0
                // Appends the four UID bytes in buffer order, which after setUserID's
                // little-endian write means the low byte comes first.
                while (i < SIZE_UID) {
                    hex =
                        Integer.toHexString(byteBuffer.get(IDX_UID + i).toInt())
                    UID += hex.uppercase()
                    i++
                }
                if (UID.contains("FFFFFFFF"))
                    UID = ""
            }
            return UID
        }

    val authData: String
        get() {
            var authData = ""
            var hex: String

            var bPrintAuthData = false
            if (BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY) { //장치 타입 9는 이벤트별로 판단
                bPrintAuthData = printAuthData(event)
            } else {
                bPrintAuthData = true
            }

            if (bPrintAuthData) {
                var i = 0
                while (i < SIZE_AUTHDATA / 2) {            //총 8 바이트에 한공간은 4바이트 2개 공간이므로
                    hex =
                        Integer.toHexString(byteBuffer.get(IDX_AUTHDATA + i).toInt() and 0xFF)
                    if (hex.length == 1)             //길이가 1일때는 0을 붙여 2자리를 만들어 준다.
                    {
                        hex = "0$hex"
                    }
                    authData += hex.uppercase()
                    i++
                }
                // Four zero bytes mean there is no auth data; otherwise four asterisks follow the
                // digits, so bytes 44 28 00 00 give 44280000****.
                if ("00000000" == authData) {
                    authData = ""
                } else {
                    authData += "****"
                }
            }
            return authData
        }

    constructor() {
        val data = ByteArray(PACKET_SIZE)
        // The buffer ends with position 32 after this put, which is why the bytes getter and
        // setter reset it to 0 first.
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        // Little-endian order only matters for the multi-byte putInt in setUserID; single-byte
        // accessors are unaffected.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(data)
    }

    constructor(data: ByteArray) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Copies exactly the first 32 bytes: shorter input throws IndexOutOfBoundsException, and
        // any bytes past 32 are ignored.
        byteBuffer.put(data, 0, PACKET_SIZE)
    }

    fun setUserID(userID: Int) {
        byteBuffer.position(0)
        // The absolute putInt writes the low byte first, so 0x00000102 is stored as 02 01 00 00
        // starting at offset 8.
        byteBuffer.putInt(IDX_UID, userID)
    }

    //실제 인증데이터가 삽입 되어 있으면 *인증데이터 4428****으로 표시.
    //인증 데이터가 없으면 "".
    fun printAuthData(event: Int): Boolean {
        // Returns false for every listed code or range and true for all other codes; authData
        // relies on it only for TYPE_DUMMY devices.
        return !((event == 0x61 || event == 0x67
                || 0x63 <= event && 0x65 >= event || 0x69 <= event && 0x6B >= event || event == 0xF1
                || event == 0xF7 || event == 0x73
                || event == 0x74 || 0x87 == event || 0x89 <= event && 0x8C >= event || 0xF3 <= event && 0xF5 >= event || (0xF9 <= event && 0xFB >= event) || 0xE1 <= event && 0xEA >= event))
    }

    //UID를 출력할 이벤트이면 true.
    fun printUID(event: Int): Boolean {
        // True only for the listed codes and ranges; this set differs from the fixed ranges userID
        // applies to other device types, for example it adds 0xF0 and 0xFC to 0xFF and omits 0x61.
        return if (event == 0x60 || event == 0x62 || event == 0x66 || event == 0x68 || event == 0x86 || event == 0x88 || 0xD0 <= event && 0xD9 >= event || event == 0xF0 || event == 0xF2 || event == 0xF6 || event == 0xF8 || 0xFC <= event && 0xFF >= event || 0x6C <= event && 0x6F >= event) true else false
    }

    companion object {
        /**
         * The field sizes below add up to 32 (eight single bytes, 4, 8 and 12), matching this
         * size.
         */
        const val PACKET_SIZE = 32

        const val SIZE_START = 1
        const val SIZE_YEAR = 1
        const val SIZE_MONTH = 1
        const val SIZE_DATE = 1
        const val SIZE_HOUR = 1
        const val SIZE_MIN = 1
        const val SIZE_SEC = 1
        const val SIZE_EVENT = 1
        const val SIZE_UID = 4
        const val SIZE_AUTHDATA = 8
        const val SIZE_RESERVED = 12

        /**
         * Each index is the previous index plus its size, giving YEAR 1, EVENT 7, UID 8, AUTHDATA
         * 12, with the reserved bytes at 20 to 31.
         */
        const val IDX_START = 0
        const val IDX_YEAR = IDX_START + SIZE_START
        const val IDX_MONTH = IDX_YEAR + SIZE_YEAR
        const val IDX_DATE = IDX_MONTH + SIZE_MONTH
        const val IDX_HOUR = IDX_DATE + SIZE_DATE
        const val IDX_MIN = IDX_HOUR + SIZE_HOUR
        const val IDX_SEC = IDX_MIN + SIZE_MIN
        const val IDX_EVENT = IDX_SEC + SIZE_SEC
        const val IDX_UID = IDX_EVENT + SIZE_EVENT
        const val IDX_AUTHDATA = IDX_UID + SIZE_UID
    }
}
