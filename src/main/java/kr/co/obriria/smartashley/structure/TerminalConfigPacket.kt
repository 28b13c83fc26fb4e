/*
 * Holds a fixed 32-byte terminal configuration record in a heap ByteBuffer and reads or writes its
 * fields at the offsets set in the companion. The one-byte flags use absolute get and put by
 * index. The version and serial fields are decoded byte by byte into strings. Construction either
 * zero-fills the buffer or copies 32 received bytes, and getBytes returns that same storage for
 * sending.
 */
package kr.co.obriria.smartashley.structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

class TerminalConfigPacket {
    internal var byteBuffer : ByteBuffer? = null

    companion object Companion {
        val IDX_AUTO_LOCK = 0
        val IDX_FORCED_ENTRY = 1
        val IDX_EASY_LOCK = 2
        val IDX_BUZZER = 3
        val IDX_FW_VERSION = 4
        /**
         * The offsets follow from the sizes: firmware takes bytes 4 to 8, BLE 9 to 11 and serial
         * 12 to 31, which fills the 32 bytes exactly.
         */
        val IDX_BLE_VERSION = 9
        val IDX_SERIAL_NUMBER = 12

        val PACKET_SIZE = 32

        val SIZE_AUTO_LOCK = 1
        val SIZE_FORCED_ENTRY = 1
        val SIZE_EASY_LOCK = 1
        val SIZE_BUZZER = 1
        val SIZE_FW_VERSION = 5
        val SIZE_BLE_VERSION = 3
        val SIZE_SERIAL_NUMBER = 20

    }

    constructor() {
        val buffer = ByteArray(PACKET_SIZE)

        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer!!.put(buffer)
    }

    constructor(src : ByteArray) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
        // Throws if src is shorter than 32 bytes; any bytes after the first 32 are ignored.
        byteBuffer!!.put(src, 0, PACKET_SIZE)
    }

    fun getBytes() : ByteArray {
        byteBuffer!!.position(0)
        // Returns the backing array itself, so later setters change the array the caller holds.
        return byteBuffer!!.array()
    }

    fun setBytes(src : ByteArray) {
        byteBuffer!!.position(0)
        // Writes from offset 0. A shorter src leaves the tail unchanged, and a longer one throws
        // BufferOverflowException.
        byteBuffer!!.put(src)
    }

    fun getAutoLock() : Int {
        // The byte is signed, so a stored 0xFF reads back as -1.
        return byteBuffer!![IDX_AUTO_LOCK].toInt()
    }

    fun setAutoLock(autoLock : Int) {
        // Only the low 8 bits are kept, so 256 is stored as 0.
        byteBuffer!!.put(IDX_AUTO_LOCK, autoLock.toByte())
    }

    fun getForcedEntry() : Int {
        return byteBuffer!![IDX_FORCED_ENTRY].toInt()
    }

    fun setForcedEntry(forcedEntry : Int) {
        byteBuffer!!.put(IDX_FORCED_ENTRY, forcedEntry.toByte())
    }

    fun getEasyLock() : Int {
        return byteBuffer!![IDX_EASY_LOCK].toInt()
    }

    fun setEasyLock(easyLock : Int) {
        byteBuffer!!.put(IDX_EASY_LOCK, easyLock.toByte())
    }

    fun getBuzzer() : Int {
        return byteBuffer!![IDX_BUZZER].toInt()
    }

    fun setBuzzer(buzzer : Int) {
        byteBuffer!!.put(IDX_BUZZER, buzzer.toByte())
    }

    // Formatted as "x.yy.zz"
    fun getFwVersion() : String {
        var fwVersion : String = ""

        for(idx in 0..4) {
            // Each byte becomes one character, so bytes '1','0','2','0','3' give "1.02.03".
            fwVersion += byteBuffer!![IDX_FW_VERSION+idx].toChar()
            if(idx == 0 || idx == 2) {
                fwVersion += "."
            }
        }
        return fwVersion
    }
    // Formatted as "x.y.z"
    fun getBleVersion() : String {
        var bleVersion : String = ""

        for(idx in 0..2) {
            // Bytes '1','2','3' give "1.2.3".
            bleVersion += byteBuffer!![IDX_BLE_VERSION+idx].toChar()
            if(idx == 0 || idx==1) {
                bleVersion += "."
            }
        }
        return bleVersion
    }
    fun getSerialNumber() : String {
        var serialNumber : String = ""

        for(idx in 0..19) {
            // Zero padding bytes are kept as NUL characters and are not trimmed.
            serialNumber += byteBuffer!![IDX_SERIAL_NUMBER+idx].toChar()
        }
        return serialNumber
    }
}
