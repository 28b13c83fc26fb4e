/*
 * Wraps a 32-byte terminal info record holding a 6-byte MAC address, a 20-byte serial number and 6
 * reserved bytes. It starts either zeroed or copied from 32 source bytes, and getBytes returns the
 * live backing array.
 */
package kr.co.obriria.smartashley.structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

class TerminalInfoPacket {
    var byteBuffer : ByteBuffer

    companion object Companion {
        val IDX_MAC_ADDRESS = 0
        val IDX_SERIAL_NUMBER = 6
        val IDX_RESERVED = 26

        val PACKET_SIZE = 32

        val SIZE_MAC_ADDRESS = 6
        val SIZE_SERIAL_NUMBER = 20
        val SIZE_RESERVED = 6
    }

    constructor() {
        val buffer = ByteArray(PACKET_SIZE)

        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(buffer)
    }

    constructor(src : ByteArray) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Throws if src has fewer than 32 bytes.
        byteBuffer.put(src, 0, PACKET_SIZE)
    }

    fun getBytes() : ByteArray {
        byteBuffer.position(0)
        return byteBuffer.array()
    }

    fun setBytes(src : ByteArray) {
        byteBuffer.position(0)
        byteBuffer.put(src)
    }

    fun getSerialNumber() : String {
        var serialNumber : String = ""

        for(idx in 0..19) {
            serialNumber += byteBuffer[IDX_SERIAL_NUMBER+idx].toChar()
        }
        return serialNumber
    }

    fun getMacAddress() : String {
        val buffer = ByteArray(SIZE_MAC_ADDRESS)
        byteBuffer.position(IDX_MAC_ADDRESS)
        // This relative read leaves the position at 6; getBytes and setBytes reset it before use.
        byteBuffer.get(buffer, 0, SIZE_MAC_ADDRESS)

        val result = StringBuilder()
        for (i in  0 until SIZE_MAC_ADDRESS) {
            // Masking with 0xFF prints byte -1 as "ff" and not a sign-extended value, so bytes
            // 0x0A and 0xFF give "0a:ff".
            result.append(String.format("%02x", buffer[i].toInt() and 0xFF))
            if (i < SIZE_MAC_ADDRESS - 1) {
                result.append(":")
            }
        }
        return result.toString()
    }

    fun setMacAddress(buffer : ByteArray?) {
        if(buffer == null) {
            return
        }
        byteBuffer.position(IDX_MAC_ADDRESS)
        // An array longer than 6 bytes runs into the serial number, and one longer than 32 bytes
        // throws.
        byteBuffer.put(buffer, 0, buffer.size)
    }
}
