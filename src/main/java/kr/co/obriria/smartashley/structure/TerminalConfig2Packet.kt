/*
 * Wraps a 16-byte terminal configuration that holds five firmware version characters followed by
 * eleven reserved bytes, and formats the version as dotted text.
 */
package kr.co.obriria.smartashley.structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

class TerminalConfig2Packet {

    internal var byteBuffer: ByteBuffer?

    var bytes: ByteArray
        get() {
            byteBuffer!!.position(0)
            return byteBuffer!!.array()
        }
        set(value) {
            byteBuffer!!.position(0)
            byteBuffer!!.put(value)
        }

    val dummyFwVersion: String
        get() {
            var dummy: String = ""

            // Each of the five bytes is taken as one character, with dots after the first and
            // third, so the characters 1, 0, 2, 0, 3 give 1.02.03.
            for(i in 0..4) {
                dummy += byteBuffer!!.get(IDX_DUMMY_FW_VERSION + i).toChar()

                if(i == 0 || i == 2) {
                    dummy += "."
                }
            }

            return dummy
        }

    constructor() {
        val data = ByteArray(PACKET_SIZE)
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer!!.put(data)
    }

    constructor(data: ByteArray) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
        // Copies the first 16 bytes; shorter input throws IndexOutOfBoundsException.
        byteBuffer!!.put(data, 0, PACKET_SIZE)
    }

    companion object {

        /**
         * Sizes 5 and 11 add up to this packet size.
         */
        var PACKET_SIZE = 16
            private set

        var SIZE_DUMMY_FW_VERSION = 5
            private set
        var SIZE_RESERVED = 11
            private set

        val IDX_DUMMY_FW_VERSION = 0
        /**
         * The reserved bytes follow the firmware version, so the index works out to 5.
         */
        var IDX_RESERVED = IDX_DUMMY_FW_VERSION + SIZE_DUMMY_FW_VERSION
            private set
    }

}
