/*
 * Wraps a 48-byte little-endian buffer holding a one-byte type, a four-digit user id, a 32-byte
 * key and a reserved tail. Each property reads or writes its own fixed offset. A packet starts
 * zero-filled or copied from given bytes, and its raw form is read or replaced through bytes.
 */
package kr.co.obriria.smartashley.structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

class UserInfoPacket {

    /**
     * Both constructors set this, so the !! in the accessors holds for a newly built packet.
     */
    internal var byteBuffer: ByteBuffer? = null

    constructor(){
        val data = ByteArray(PACKET_SIZE)
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer!!.put(data)
    }

    /**
     * src must hold at least PACKET_SIZE bytes or put throws; extra bytes are ignored.
     */
    constructor(src: ByteArray){
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE)
        byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer!!.put(src, 0, PACKET_SIZE)
    }


    var bytes: ByteArray
        get(){
            byteBuffer!!.position(0)
            return byteBuffer!!.array()
        }
        set(src) {
            byteBuffer!!.position(0)
            byteBuffer!!.put(src)
        }

    var type: Byte
        get(){
            // Absolute get and put leave the buffer position untouched.
            return byteBuffer!!.get(IDX_TYPE)
        }
        set(type) {
            byteBuffer!!.put(IDX_TYPE, type)
        }

    var userId: String
        get() {
            var u_id = ""
            for (i in 0 until SIZE_USER_ID) {
                // Each stored byte is one digit, as the setter writes it, with "." placed after the
                // first and third.
                u_id += byteBuffer!!.get(IDX_USER_ID + i).toString()
                if (i == 0 || i == 2) {
                    u_id += "."
                }
            }
            return u_id
        }
        set(userId) {
            var userId = userId
            // The id is left-padded to four characters, and only the first four are stored. Each
            // must be a decimal digit or toByte throws NumberFormatException. For example, "7"
            // becomes the bytes 0,0,0,7, which the getter shows as "0.00.7".
            while (userId.length < 4) {
                userId = "0" + userId
            }
            val ch = userId.toCharArray()
            byteBuffer!!.position(IDX_USER_ID)
            byteBuffer!!.put(
                byteArrayOf(
                    ch[0].toString().toByte(), ch[1].toString().toByte(), ch[2].toString().toByte(),
                    ch[3].toString().toByte()
                )
            )
        }

    var dkey: ByteArray
        get(){
            val data = ByteArray(SIZE_DKEY)
            // Absolute gets fill a new array, so the caller gets a copy and the position is
            // unchanged.
            for(i in 0 ..(SIZE_DKEY -1)){
                data[i] = byteBuffer!!.get(IDX_DKEY + i)
            }
            return data
        }
        set(src) {
            // A 32-byte src fills the key exactly. A longer one runs into the reserved bytes, and
            // past 43 bytes put throws BufferOverflowException.
            byteBuffer!!.position(IDX_DKEY)
            byteBuffer!!.put(src)
        }

    companion object {

        val PACKET_SIZE   = 48
        val SIZE_TYPE		= 1
        val SIZE_USER_ID	= 4
        val SIZE_DKEY		= 32
        val SIZE_RESERVED	= 11

        /**
         * Offsets: type 0, user id 1..4, key 5..36 and reserved 37..47.
         */
        val IDX_TYPE		= 0
        val IDX_USER_ID	= IDX_TYPE + SIZE_TYPE
        val IDX_DKEY		= IDX_USER_ID + SIZE_USER_ID
        val IDX_RESERVED	= IDX_DKEY + SIZE_DKEY

    }
}
