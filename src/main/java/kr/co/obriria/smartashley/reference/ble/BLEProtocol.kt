/*
 * Builds each request sent to the BLE terminal as a list of VirdiBLeBuffer frames, with one
 * stateless factory function per request. Each function fills a fresh HeaderPacket16 with start
 * 33, a BaseValue command, error code "00" and sub-operation bytes in param1, param2 and
 * param3[0]. It then computes the header checksum and passes the header bytes to
 * VirdiBLeDataUtil.makeBlePacket. Requests with a payload also set extraDataLen and extraCheckSum
 * from the payload bytes and pass those bytes alongside the header. No state survives a call, so
 * the functions can be called in any order. The order that matters is inside each function: every
 * header field is assigned before headerCheckSum is computed.
 */
package kr.co.obriria.smartashley.reference.ble

import com.pelsato.virditechblemanager.VirdiBLeBuffer
import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.packet.HeaderPacket16
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.structure.RTCConfigPacket
import kr.co.obriria.smartashley.structure.TerminalConfigPacket
import kr.co.obriria.smartashley.structure.UserInfoPacket

/**
 * Holds no fields. Each function allocates its own HeaderPacket16 and, where used, its own
 * UserInfoPacket, so two calls never share a header object.
 */
object BLEProtocol {
    /**
     * Sends COMMAND_DOOR_SETTINGS with param3[0] 0x00 and no payload. Under this command the file
     * uses 0x00 here, 0x10 in getTerminalSettingProtocol2, 0x01 in getSetTerminalSettingProtocol,
     * 0x02 and 0x03 in the user-password get and set builders, and 0x04 and 0x05 in the
     * master-password ones. Reusing one of these values for a new request would produce a header
     * identical to an existing one.
     */
    fun getTerminalSettingProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        // Every builder in this object uses the same start value, and like all header fields it is
        // assigned before the checksum below.
        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        // A fresh 4-byte array, so only index 0 carries a sub-code. Kotlin zero-initialises
        // ByteArray, so bytes 1 to 3 are always sent as zero.
        val param3 = ByteArray(4)
        param3[0] = 0x00
        header16.param3 = param3

        // The checksum is taken over header16.bytes as they stand at this point. A header field
        // assigned after this line would not be reflected in it, so this stays the last header
        // assignment before packing.
        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        // With no payload, only the header bytes go to makeBlePacket, and extraDataLen and
        // extraCheckSum are never assigned.
        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Identical to getTerminalSettingProtocol except that param3[0] is 0x10 rather than 0x00, so
     * the two frames differ in that byte and in the checksum derived from it.
     */
    fun getTerminalSettingProtocol2(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x10
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Header-only COMMAND_DIRECT request with param3[0] 0x02. The other values under this command
     * are 0x01 and 0x03 in getRegisterDKeyProtocol, 0x04 in getDeleteAllDKeyProtocol, and 0x05 and
     * 0x06 in getDeleteDKeyProtocol.
     */
    fun getDKeyCountProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DIRECT
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Uses param3[0] 0x04, the same value the user-card and master-card delete-all builders use
     * under their own commands. The command byte alone tells these requests apart.
     */
    fun getDeleteAllDKeyProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DIRECT
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x04
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Header-only COMMAND_USER_CARD request with 0x01. The other user-card values are 0x02 and
     * 0x05 in getEnrollUserCardProtocol, 0x03 and 0x06 in getDeleteUserCardProtocol, and 0x04 in
     * getDeleteAllUserCardProtocol. The COMMAND_MASTER_CARD builders follow the same numbering.
     */
    fun getUserCardCountProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_CARD
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    fun getDeleteAllUserCardProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_CARD
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x04
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_TIME_SYNC with 0x02 and no payload. getSetTimeProtocol uses 0x01 under the same
     * command and adds an RTCConfigPacket payload.
     */
    fun getGetTimeProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_TIME_SYNC
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_DOOR_SETTINGS with 0x02 and no payload. getSetUserPasswordProtocol uses 0x03 and
     * carries the password bytes.
     */
    fun getGetUserPasswordProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_DOOR_SETTINGS with 0x04 and no payload. getSetMasterPasswordProtocol uses 0x05 and
     * carries the password bytes.
     */
    fun getGetMasterPasswordProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x04
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_MANAGE_ID with param3[0] 0x01, leaving param1 and param2 unassigned. The ForDummy
     * builders use 0x02 and 0x03 under this command, set param1 and param2, and attach a
     * UserInfoPacket payload.
     */
    fun getCountProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Same layout as getUserCardCountProtocol (param3[0] 0x01), sent under COMMAND_MASTER_CARD.
     */
    fun getMasterCardCountProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MASTER_CARD
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Delete-all value 0x04 under COMMAND_MASTER_CARD, matching getDeleteAllUserCardProtocol's
     * value under COMMAND_USER_CARD.
     */
    fun getDeleteAllMasterCardProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MASTER_CARD
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x04
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_FINGER with 0x08. The other finger values in this file are 0x01, 0x02, 0x03, 0x04
     * and 0x0D in the header-only builders, 0x05 in getSetLFDLevelProtocol, 0x06 and 0x0B in
     * getEnrollMasterFingerProtocol, and 0x07 in both delete-finger builders. They also include
     * 0x09 in getEnrollUserFingerProtocol, 0x0A in getDeleteUserFingerProtocol and 0x0C in
     * getDeleteMasterFingerProtocol.
     */
    fun getDeleteAllMasterFingerProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x08
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_USER_AUTH with 0x01 and no payload. getSetUserAuthProtocol sends 0x02 or 0x03 under
     * the same command.
     */
    fun getGetUserAuthProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_AUTH
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_FINGER with 0x01 and no payload.
     */
    fun getGetFingerCountProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_FINGER with 0x02 and no payload. getSetLFDLevelProtocol writes under 0x05 and passes
     * its value in param1.
     */
    fun getGetLfdLevelProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_FINGER with 0x04 and no payload.
     */
    fun getGetFingerVersionProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x04
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_FINGER with 0x0D, a separate value from the 0x08 used in
     * getDeleteAllMasterFingerProtocol and the 0x03 used in getDeleteAllFingerProtocol.
     */
    fun getDeleteAllUserFingerProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x0D
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_FINGER with 0x03 and no payload.
     */
    fun getDeleteAllFingerProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x03
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * COMMAND_USER_PW_AUTH with 0x01. It pairs with getSetUserPWAuthProtocol's 0x02 and 0x03 the
     * same way the USER_AUTH builders pair.
     */
    fun getGetUserPWAuthProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_PW_AUTH
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * The password is encoded as UTF-8, so extraDataLen counts bytes, not characters: "ab" gives
     * 2, and a single two-byte character such as "é" also gives 2. auth is written to param3[0]
     * through toByte, which keeps only the low 8 bits, so 1 gives 0x01 and 257 also gives 0x01.
     */
    fun getLogOnProtocol(password: String, auth: Int): ArrayList<VirdiBLeBuffer> {
        val sysPassBytes = password.toByteArray(Charsets.UTF_8)

        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_LOGON
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = auth.toByte()
        header16.param3 = param3
        // The length is assigned before the header checksum below, so the checksum covers a header
        // that already holds it.
        header16.extraDataLen = sysPassBytes.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        // The payload checksum is taken over the same array passed to makeBlePacket on the next
        // line, so the checksum and the bytes sent always match.
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(sysPassBytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, sysPassBytes)
    }

    /**
     * When isDkey is true param3[0] is 0x00, otherwise 0x01. keyData is sent unchanged as the
     * payload, with its size and checksum in the header, so an empty array gives extraDataLen 0.
     */
    fun getOpenDoorProtocol(isDkey: Boolean, keyData: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_OPEN
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        if (isDkey) {
            param3[0] = 0x00
        } else {
            param3[0] = 0x01
        }
        header16.param3 = param3
        header16.extraDataLen = keyData.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(keyData).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, keyData)
    }

    /**
     * appRandomValue goes into param3[0] as given. Every other header field is fixed, so frames
     * from two calls differ only in that byte and the checksum computed from it.
     */
    fun getExchangeKeyProtocol(appRandomValue: Byte): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_EXCHANGE_KEY
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = appRandomValue
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * getBytes() is called three times: for the length, for the checksum and for the payload. The
     * config packet must not change while this runs, or the header would describe different bytes
     * from the ones sent.
     */
    fun getSetTerminalSettingProtocol(mTerminalConfigPacket: TerminalConfigPacket): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3
        header16.extraDataLen = mTerminalConfigPacket.getBytes().size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mTerminalConfigPacket.getBytes()).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mTerminalConfigPacket.getBytes())
    }

    /**
     * Only start, command, errorCode and the payload fields are assigned. param1, param2 and
     * param3 keep whatever HeaderPacket16 holds after construction.
     */
    fun getRegisterDeviceProtocol(terminal_reg_info: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_REGISTER_DEVICE
        header16.errorCode = "00"

        header16.extraDataLen = terminal_reg_info.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(terminal_reg_info).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, terminal_reg_info)
    }

    /**
     * An id of -1 sends param3[0] 0x01 with no id in the header. Any other id is split into four
     * decimal digits across param1 and param2 and sent with 0x03. dkey is the payload in both
     * cases.
     */
    fun getRegisterDKeyProtocol(id: Int, dkey: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DIRECT
        header16.errorCode = "00"

        if (id == -1) { //register
            val param3 = ByteArray(4)
            param3[0] = 0x01
            header16.param3 = param3
        } else {    //arrange + register
            // Left-pads the decimal id with '0' to four characters, so 42 becomes "0042". An id of
            // 10000 or more stays longer than four characters, and only its first four are read
            // below.
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            // Each character is parsed as a number, not taken as its character code: "0042" gives
            // param1 {0, 0} and param2 {4, 2}. A negative id other than -1, such as -5, pads to
            // "00-5", and toByte on "-" throws NumberFormatException.
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))

            val param3 = ByteArray(4)
            param3[0] = 0x03
            header16.param3 = param3
        }

        // Assigned after the branch, so both the -1 case and the id case declare the same payload
        // length.
        header16.extraDataLen = dkey.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(dkey).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, dkey)
    }

    /**
     * Follows getRegisterDKeyProtocol, with 0x05 for id -1 and 0x06 when an id is encoded. The
     * digit encoding and its limits are the same.
     */
    fun getDeleteDKeyProtocol(id: Int, dkey: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DIRECT
        header16.errorCode = "00"

        if (id == -1) {
            val param3 = ByteArray(4)
            param3[0] = 0x05
            header16.param3 = param3
        } else {
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))

            val param3 = ByteArray(4)
            param3[0] = 0x06
            header16.param3 = param3
        }
        header16.extraDataLen = dkey.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(dkey).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, dkey)
    }

    /**
     * RTCConfigPacket.bytes is read three times, like getBytes() in getSetTerminalSettingProtocol.
     * The three reads must return the same bytes for the length, checksum and payload to agree.
     */
    fun getSetTimeProtocol(mRTCConfigPacket: RTCConfigPacket): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_TIME_SYNC
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3
        header16.extraDataLen = mRTCConfigPacket.bytes.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mRTCConfigPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mRTCConfigPacket.bytes)
    }

    /**
     * When isFirst is true param3[0] is 0x03, otherwise 0x01. The request has no payload.
     */
    fun getGetLogProtocol(isFirst: Boolean): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_LOG
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        if (isFirst)
            param3[0] = 0x03
        else
            param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * password is already encoded, so its length and checksum are taken from this array exactly as
     * given. The caller decides the encoding, unlike getLogOnProtocol, which encodes as UTF-8
     * itself.
     */
    fun getSetUserPasswordProtocol(password: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x03
        header16.param3 = param3
        header16.extraDataLen = password.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(password).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, password)
    }

    /**
     * Same payload handling as getSetUserPasswordProtocol, with param3[0] 0x05 instead of 0x03.
     */
    fun getSetMasterPasswordProtocol(password: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_DOOR_SETTINGS
        header16.errorCode = "00"
        val param3 = ByteArray(4)
        param3[0] = 0x05
        header16.param3 = param3
        header16.extraDataLen = password.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(password).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, password)
    }

    /**
     * USER, MASTER and LOG map to 0x01, 0x02 and 0x03. The else branch is reached only by ALL
     * among the current enum values and sends 0x04, so a new INIT_TYPE value would also send 0x04
     * unless it gets its own branch.
     */
    fun getInitDataProtocol(type: INIT_TYPE): ArrayList<VirdiBLeBuffer> {
        val header = HeaderPacket16()

        header.start = 33
        header.command = BaseValue.COMMAND_INIT_DEVICE
        header.errorCode = "00"
        val param3 = ByteArray(4)

        when (type) {
            INIT_TYPE.USER -> {
                param3[0] = 0x01
            }
            INIT_TYPE.MASTER -> {
                param3[0] = 0x02
            }
            INIT_TYPE.LOG -> {
                param3[0] = 0x03
            }
            else -> {
                param3[0] = 0x04
            }
        }
        header.param3 = param3

        header.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header.bytes)
    }

    /**
     * USERMODE, MASTERMODE and MANAGEMENTMODE map to param3[0] 0x01, 0x02 and 0x03. The request
     * has no payload.
     */
    fun getChangeModeProtocol(mode: OPERATION_MODE): ArrayList<VirdiBLeBuffer> {
        val header = HeaderPacket16()

        header.start = 33
        header.command = BaseValue.COMMAND_CHANGE_MODE
        header.errorCode = "00"
        val param3 = ByteArray(4)

        when (mode) {
            OPERATION_MODE.USERMODE -> {
                param3[0] = 0x01
            }
            OPERATION_MODE.MASTERMODE -> {
                param3[0] = 0x02
            }
            OPERATION_MODE.MANAGEMENTMODE -> {
                param3[0] = 0x03
            }
            else -> {
            }
        }
        header.param3 = param3

        header.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header.bytes)
    }

    /**
     * Uses the same id encoding as getRegisterDKeyProtocol: -1 sends 0x02 with no id, and any
     * other id sends 0x05 with its four digits in param1 and param2. The request has no payload.
     */
    fun getEnrollMasterCardProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MASTER_CARD
        header16.errorCode = "00"

        if (id == -1) { //register
            val param3 = ByteArray(4)
            param3[0] = 0x02
            header16.param3 = param3
        } else {    //arrange + register
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x05
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * id -1 sends 0x06. Any other id sends 0x0B with the four-digit split in param1 and param2.
     * The request has no payload.
     */
    fun getEnrollMasterFingerProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"

        if (id == -1) { //register
            val param3 = ByteArray(4)
            param3[0] = 0x06
            header16.param3 = param3
        } else {    //arrange + register
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x0B
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Unlike the other id builders, this one has no -1 case: the id is always encoded and 0x09
     * sent. An id of -1 pads to "00-1", so toByte on "-" throws NumberFormatException.
     */
    fun getEnrollUserFingerProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"

        var strUserId: String = "" + id.toString()
        while (strUserId.length < 4) {
            strUserId = "0$strUserId"
        }
        val userIdChar = strUserId.toCharArray()
        header16.setParam1(byteArrayOf(userIdChar[0].toString().toByte(), userIdChar[1].toString().toByte()))
        header16.setParam2(byteArrayOf(userIdChar[2].toString().toByte(), userIdChar[3].toString().toByte()))
        val param3 = ByteArray(4)
        param3[0] = 0x09
        header16.param3 = param3


        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * id -1 sends 0x07, and any other id sends 0x0A. getDeleteMasterFingerProtocol also sends 0x07
     * for -1 under the same command, so for -1 both functions return identical frames.
     */
    fun getDeleteUserFingerProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"

        if (id == -1) {
            val param3 = ByteArray(4)
            param3[0] = 0x07
            header16.param3 = param3
        } else {
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x0A
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * id -1 sends 0x07, the same frame getDeleteUserFingerProtocol builds for -1. Any other id
     * sends 0x0C with the digit-encoded id.
     */
    fun getDeleteMasterFingerProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"

        if (id == -1) {
            val param3 = ByteArray(4)
            param3[0] = 0x07
            header16.param3 = param3
        } else {
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x0C
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * id -1 sends 0x02, and any other id sends 0x05. These are the same codes as
     * getEnrollMasterCardProtocol, sent under COMMAND_USER_CARD instead.
     */
    fun getEnrollUserCardProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_CARD
        header16.errorCode = "00"

        if (id == -1) { //register
            val param3 = ByteArray(4)
            param3[0] = 0x02
            header16.param3 = param3
        } else {    //arrange + register
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x05
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * id -1 sends 0x03, and any other id sends 0x06 with the four-digit split in param1 and
     * param2. The request has no payload.
     */
    fun getDeleteMasterCardProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MASTER_CARD
        header16.errorCode = "00"

        if (id == -1) {
            val param3 = ByteArray(4)
            param3[0] = 0x03
            header16.param3 = param3
        } else {
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x06
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }


    /**
     * User-card counterpart of getDeleteMasterCardProtocol, with the same 0x03 and 0x06 values
     * under COMMAND_USER_CARD.
     */
    fun getDeleteUserCardProtocol(id: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_CARD
        header16.errorCode = "00"

        if (id == -1) {
            val param3 = ByteArray(4)
            param3[0] = 0x03
            header16.param3 = param3
        } else {
            var strUserId: String = "" + id.toString()
            while (strUserId.length < 4) {
                strUserId = "0$strUserId"
            }
            val userIdChar = strUserId.toCharArray()
            header16.setParam1(byteArrayOf(
                userIdChar[0].toString().toByte(),
                userIdChar[1].toString().toByte()
            ))
            header16.setParam2(byteArrayOf(
                userIdChar[2].toString().toByte(),
                userIdChar[3].toString().toByte()
            ))
            val param3 = ByteArray(4)
            param3[0] = 0x06
            header16.param3 = param3
        }

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * true sends 0x02 and false sends 0x03. The read request, getGetUserAuthProtocol, uses 0x01.
     */
    fun getSetUserAuthProtocol(auth: Boolean): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_AUTH
        header16.errorCode = "00"
        val param3 = ByteArray(4)

        if (auth)
            param3[0] = 0x02
        else
            param3[0] = 0x03
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * level is assigned to param1 directly as an Int. The id builders instead fill param1 through
     * setParam1 with two one-digit bytes. HeaderPacket16 decides how many bytes of level end up in
     * the frame.
     */
    fun getSetLFDLevelProtocol(level: Int): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_FINGER
        header16.errorCode = "00"
        header16.param1 = level
        val param3 = ByteArray(4)
        param3[0] = 0x05
        header16.param3 = param3


        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Same true and false mapping as getSetUserAuthProtocol, under COMMAND_USER_PW_AUTH.
     */
    fun getSetUserPWAuthProtocol(auth: Boolean): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_PW_AUTH
        header16.errorCode = "00"
        val param3 = ByteArray(4)

        if (auth)
            param3[0] = 0x02
        else
            param3[0] = 0x03
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * A COMMAND_MANAGE_ID register request (param3[0] 0x02) whose payload is a UserInfoPacket
     * rather than raw bytes. param1 is 0x01 when isMaster is true and 0x02 otherwise, and the same
     * choice is written to UserInfoPacket.type. param2 is 0x02 here, against 0x03 in
     * getRegisterCardAndDKeyForDummyProtocol and 0x01 in getRegisterCardForDummyProtocol.
     */
    fun getRegisterDKeyForDummyProtocol(
        isMaster: Boolean,
        id: Int,
        dkey: ByteArray
    ): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        val mUserInfoPacket = UserInfoPacket()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"

        if (isMaster)
            header16.param1 = 0x01
        else
            header16.param1 = 0x02
        header16.param2 = 0x02

        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3


        if (isMaster) {
            mUserInfoPacket.type = 0x01.toByte()
        } else {
            mUserInfoPacket.type = 0x02.toByte()
        }

        // userId takes the plain decimal string with no padding, so 42 gives "42". This differs
        // from the four-digit header split used in the header-only builders.
        mUserInfoPacket.userId = id.toString()
        val dkey_temp = ByteArray(32)

        // Copies exactly the first 32 bytes. A dkey shorter than 32 makes System.arraycopy throw
        // IndexOutOfBoundsException, and bytes past index 31 are not sent.
        System.arraycopy(dkey, 0, dkey_temp, 0, 32)

        mUserInfoPacket.dkey = dkey_temp

        // The length comes from the fixed UserInfoPacket.PACKET_SIZE, not from the size of
        // mUserInfoPacket.bytes, so the header always declares that constant.
        header16.extraDataLen = UserInfoPacket.PACKET_SIZE

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        // mUserInfoPacket is fully filled before its bytes are read here and again for
        // makeBlePacket, so both reads see the same type, userId and dkey.
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mUserInfoPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mUserInfoPacket.bytes)
    }

    /**
     * Same as getRegisterDKeyForDummyProtocol, including the 32-byte dkey copy and its length
     * requirement, except that param2 is 0x03.
     */
    fun getRegisterCardAndDKeyForDummyProtocol(
        isMaster: Boolean,
        id: Int,
        dkey: ByteArray
    ): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        val mUserInfoPacket = UserInfoPacket()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"

        if (isMaster)
            header16.param1 = 0x01
        else
            header16.param1 = 0x02
        header16.param2 = 0x03

        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3


        if (isMaster) {
            mUserInfoPacket.type = 0x01.toByte()
        } else {
            mUserInfoPacket.type = 0x02.toByte()
        }

        mUserInfoPacket.userId = id.toString()
        val dkey_temp = ByteArray(32)

        System.arraycopy(dkey, 0, dkey_temp, 0, 32)

        mUserInfoPacket.dkey = dkey_temp

        header16.extraDataLen = UserInfoPacket.PACKET_SIZE

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mUserInfoPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mUserInfoPacket.bytes)
    }

    /**
     * param2 is 0x01 and no dkey is assigned. The payload carries only type and userId, and its
     * dkey field keeps whatever UserInfoPacket holds after construction.
     */
    fun getRegisterCardForDummyProtocol(
        isMaster: Boolean,
        id: Int
    ): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        val mUserInfoPacket = UserInfoPacket()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"

        if (isMaster)
            header16.param1 = 0x01
        else
            header16.param1 = 0x02
        header16.param2 = 0x01

        val param3 = ByteArray(4)
        param3[0] = 0x02
        header16.param3 = param3


        if (isMaster) {
            mUserInfoPacket.type = 0x01.toByte()
        } else {
            mUserInfoPacket.type = 0x02.toByte()
        }

        mUserInfoPacket.userId = id.toString()

        header16.extraDataLen = UserInfoPacket.PACKET_SIZE

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mUserInfoPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mUserInfoPacket.bytes)
    }

    /**
     * A delete request (param3[0] 0x03) with param2 0x02. The payload carries type and the first
     * 32 bytes of dkey but no userId. The copy requires dkey to have at least 32 bytes, as in the
     * register builders.
     */
    fun getDeleteDKeyForDummyProtocol(
        isMaster: Boolean,
        dkey: ByteArray
    ): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        val mUserInfoPacket = UserInfoPacket()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"

        if (isMaster)
            header16.param1 = 0x01
        else
            header16.param1 = 0x02
        header16.param2 = 0x02

        val param3 = ByteArray(4)
        param3[0] = 0x03
        header16.param3 = param3


        if (isMaster) {
            mUserInfoPacket.type = 0x01.toByte()
        } else {
            mUserInfoPacket.type = 0x02.toByte()
        }

        val dkey_temp = ByteArray(32)

        System.arraycopy(dkey, 0, dkey_temp, 0, 32)

        mUserInfoPacket.dkey = dkey_temp

        header16.extraDataLen = UserInfoPacket.PACKET_SIZE

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mUserInfoPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mUserInfoPacket.bytes)
    }

    /**
     * Delete with param2 0x00. The payload carries type and the unpadded decimal userId but no
     * dkey.
     */
    fun getDeleteIDForDummyProtocol(
        isMaster: Boolean,
        id: Int
    ): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        val mUserInfoPacket = UserInfoPacket()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"

        if (isMaster)
            header16.param1 = 0x01
        else
            header16.param1 = 0x02
        header16.param2 = 0x00

        val param3 = ByteArray(4)
        param3[0] = 0x03
        header16.param3 = param3


        if (isMaster) {
            mUserInfoPacket.type = 0x01.toByte()
        } else {
            mUserInfoPacket.type = 0x02.toByte()
        }

        mUserInfoPacket.userId = id.toString()


        header16.extraDataLen = UserInfoPacket.PACKET_SIZE

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mUserInfoPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mUserInfoPacket.bytes)
    }

    /**
     * Delete with param2 0x01. Only type is set on the payload, so it carries no id and no key but
     * still declares PACKET_SIZE bytes.
     */
    fun getDeleteCardForDummyProtocol(
        isMaster: Boolean
    ): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        val mUserInfoPacket = UserInfoPacket()

        header16.start = 33
        header16.command = BaseValue.COMMAND_MANAGE_ID
        header16.errorCode = "00"

        if (isMaster)
            header16.param1 = 0x01
        else
            header16.param1 = 0x02
        header16.param2 = 0x01

        val param3 = ByteArray(4)
        param3[0] = 0x03
        header16.param3 = param3


        if (isMaster) {
            mUserInfoPacket.type = 0x01.toByte()
        } else {
            mUserInfoPacket.type = 0x02.toByte()
        }

        header16.extraDataLen = UserInfoPacket.PACKET_SIZE

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum =
            VirdiBLeDataUtil.getCheckSum(mUserInfoPacket.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, mUserInfoPacket.bytes)
    }

    /**
     * COMMAND_USER_DB with param1 0x01 and param3[0] 0x01, and no payload. getSendUserProtocol
     * uses param1 0x02 under the same command.
     */
    fun getReceiveUserProtocol(): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_DB
        header16.errorCode = "00"
        header16.param1 = 0x01
        val param3 = ByteArray(4)
        param3[0] = 0x01
        header16.param3 = param3

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes)
    }

    /**
     * Sends one chunk of data per call. isLast true sets param3[0] to 0x02 and false sets it to
     * 0x01, so only the final chunk is marked in its header. The length and checksum cover only
     * this call's chunk.
     */
    fun getSendUserProtocol(isLast: Boolean, data: ByteArray): ArrayList<VirdiBLeBuffer> {
        val header16 = HeaderPacket16()

        header16.start = 33
        header16.command = BaseValue.COMMAND_USER_DB
        header16.errorCode = "00"
        header16.param1 = 0x02
        val param3 = ByteArray(4)

        if (isLast)
            param3[0] = 0x02
        else
            param3[0] = 0x01
        header16.param3 = param3

        header16.extraDataLen = data.size

        header16.headerCheckSum = VirdiBLeDataUtil.getCheckSum(header16.bytes).toInt()
        header16.extraCheckSum = VirdiBLeDataUtil.getCheckSum(data).toInt()

        return VirdiBLeDataUtil.makeBlePacket(header16.bytes, data)
    }

    /**
     * Choices for getInitDataProtocol: USER sends 0x01, MASTER 0x02, LOG 0x03, and ALL 0x04
     * through the else branch.
     */
    enum class INIT_TYPE {
        USER, MASTER, LOG, ALL
    }

    /**
     * Choices for getChangeModeProtocol, mapping to 0x01, 0x02 and 0x03. The when block spells out
     * the values instead of using ordinal, so reordering these entries does not change the bytes
     * sent.
     */
    enum class OPERATION_MODE {
        USERMODE, MASTERMODE, MANAGEMENTMODE
    }
}
