/*
 * Keeps a 48-byte little-endian buffer laid out as a name, a server key, a sign key and a reserved
 * tail. Each property reads or writes its field by moving the buffer position to that field's
 * fixed offset. A packet starts zero-filled or as a copy of given bytes, is filled through the
 * properties, and is taken out whole through bytes. Keys go in and come out as hex text.
 */
package kr.co.obriria.smartashley.structure

import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TerminalRegisterPacket {

    /**
     * Every accessor sets the position itself before reading or writing, so the position left by
     * an earlier call never matters.
     */
    private var byteBuffer: ByteBuffer

    constructor(){
        val data = ByteArray(PACKET_SIZE)
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(data)
    }

    /**
     * src must hold at least PACKET_SIZE bytes or put throws; any bytes past that are ignored.
     */
    constructor(src: ByteArray){
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(src, 0, PACKET_SIZE)
    }

    var bytes: ByteArray
        get(){
            byteBuffer.position(0)
            // array() returns the backing array itself, not a copy, so edits to the result change
            // this packet.
            return byteBuffer.array()
        }
        set(src) {
            // A src longer than PACKET_SIZE throws BufferOverflowException; a shorter one replaces
            // only the leading bytes.
            byteBuffer.position(0)
            byteBuffer.put(src)
        }

    var name: String?
        get(){
            val data = ByteArray(SIZE_NAME)
            byteBuffer.position(IDX_NAME)
            byteBuffer.get(data, 0, SIZE_NAME)

            val temp = ByteArray(SIZE_NAME)
            // Copying stops at the first zero byte. temp starts zero-filled and trim drops
            // trailing NUL chars, so 41 42 00 00 00 00 reads back as "AB".
            for(i in 0 until SIZE_NAME){
                if(data[i] == '\u0000'.toByte()) break
                temp[i] = data[i]
            }

            var name = ""
            try {
                name = String(temp, charset = Charsets.UTF_8).trim()
            } catch (ex: UnsupportedEncodingException) {
                ex.printStackTrace()
            }

            return name
        }

        set(name) {
            if(name == null || name.toUpperCase().replace("KK", "") == null) return
            try {
                val blank = ByteArray(SIZE_NAME)

                // The whole field is cleared first so a shorter new name leaves no bytes of the
                // old one behind.
                byteBuffer.position(IDX_NAME)
                byteBuffer.put(blank, 0, SIZE_NAME)

                byteBuffer.position(IDX_NAME)
                val data  = name.trim().toByteArray(charset("utf-8"))

                // The UTF-8 bytes are cut to SIZE_NAME, so a longer name keeps out of the server key.
                byteBuffer.put(data, 0, Math.min(data.size, SIZE_NAME))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }

    var serverKey: String?
        get() {
            val data = ByteArray(SIZE_SERVER_KEY)

            byteBuffer.position(IDX_SERVER_KEY)
            byteBuffer.get(data, 0, SIZE_SERVER_KEY)

            // Read back as hex text, two digits a byte, the form the setter takes.
            var key = ""
            for (i in 0 until SIZE_SERVER_KEY) {
                // Formatting a Byte with %X uses its unsigned value, so a byte of -1 prints as FF.
                key += String.format("%02X", data[i])
            }

            return key
        } set(key) {
        // A null or empty key leaves the stored bytes unchanged. The converted bytes are written
        // from IDX_SERVER_KEY on, and the getter reads back only SIZE_SERVER_KEY of them.
        if (key != null && "" != key) {
            val bytes = VirdiBLeDataUtil.hexStringToByteArrayForMac(key)
            byteBuffer.position(IDX_SERVER_KEY)
            byteBuffer.put(bytes)
        }
    }

    var signKey: String?
        get() {
            val data = ByteArray(SIZE_SIGNKEY)

            byteBuffer.position(IDX_SIGNKEY)
            byteBuffer.get(data, 0, SIZE_SIGNKEY)

            // Read back as hex text, two digits a byte, the form the setter takes.
            var key = ""
            for (i in 0 until SIZE_SIGNKEY) {
                key += String.format("%02X", data[i])
            }

            return key
        } set(key) {
        // As with the server key, a null or empty key changes nothing.
        if (key != null && "" != key) {
            val bytes = VirdiBLeDataUtil.hexStringToByteArrayForMac(key)
            byteBuffer.position(IDX_SIGNKEY)
            byteBuffer.put(bytes)
        }
    }

    companion object {

        const val PACKET_SIZE = 48

        const val SIZE_NAME = 6
        const val SIZE_SERVER_KEY = 16
        const val SIZE_SIGNKEY	= 16
        const val SIZE_RESERVED = 10

        /**
         * Offsets follow from the sizes: name 0..5, server key 6..21, sign key 22..37 and reserved
         * 38..47, filling all 48 bytes.
         */
        const val IDX_NAME = 0
        const val IDX_SERVER_KEY = SIZE_NAME
        const val IDX_SIGNKEY = IDX_SERVER_KEY + SIZE_SERVER_KEY
        const val IDX_RESERVED = IDX_SIGNKEY + SIZE_SIGNKEY
        const val IDX_FW_VERSION = IDX_RESERVED + SIZE_RESERVED
    }

}
