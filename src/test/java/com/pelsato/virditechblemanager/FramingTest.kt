/*
 * Checks, under Robolectric, how requests get checksums and are cut into writes and how a header's
 * error code is read back. It also runs a full connect, write and reply exchange through the app's
 * shared BLEConnectManager against StandInLock. TestSupport.reset is called before each test.
 */
package com.pelsato.virditechblemanager

import com.pelsato.virditechblemanager.packet.HeaderPacket16
import kr.co.obriria.smartashley.TestSupport
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.reference.ble.BLEProtocol
import kr.co.obriria.smartashley.structure.TerminalInfoPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInLock

/** The framing the lock jobs rest on: checksums, error codes, writes and notifications rebuilt by length. */
@RunWith(RobolectricTestRunner::class)
class FramingTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun requestCarriesChecksumsAndIsCutIntoWrites() {
        // header sum 0x87 over the 16 bytes, extra sum 0xCA over "1234"
        assertEquals(listOf("210130300000000001000000040087CA31323334"),
            BLEProtocol.getLogOnProtocol("1234", 1).map { b -> b.buffer.joinToString("") { "%02X".format(it) } })
        // Header 16 plus "1234" 4 is 20 bytes, exactly VirdiBLeBuffer.MAX_SIZE, so the first
        // request is one write; with a 16-character password 16 + 16 = 32 bytes split as 20 and
        // 12.
        assertEquals(listOf(20, 12), BLEProtocol.getLogOnProtocol("0123456789abcdef", 2).map { it.buffer.size })
        // 0xFF is -1 as a byte, so the sum is -1 + 2 = 1, showing the checksum wraps at 8 bits.
        assertEquals(1, VirdiBLeDataUtil.getCheckSum(byteArrayOf(0xFF.toByte(), 2)).toInt())
    }

    @Test
    fun errorCodeIsReadInReverseByteOrder() {
        val header = HeaderPacket16()
        // A fresh header is expected not to read as "00", the code the successful reply carries in
        // the last test.
        assertNotEquals("00", HeaderPacket16(header.bytes).errorCode)
        // The lock writes "10" (wrong password) as it is read.
        header.errorCode = "01"
        assertEquals("10", HeaderPacket16(header.bytes).errorCode)
        header.errorCode = "00"
        assertEquals("00", HeaderPacket16(header.bytes).errorCode)
    }

    @Test
    fun lockRebuildsWritesAndAppRebuildsNotificationsByLength() {
        val mac = "AA:BB:CC:00:11:22"
        StandInLock("YD12AB34", mac, StandInLock.TYPE_KEYPAD, "1234", "0123456789abcdef").comeInRange()
        val replies = mutableListOf<ByteArray>()
        var ready = false
        val link = BaseApplication.mBLEConnectManager
        link.setVirdiBLeListener(object : VirdiBLeListener {
            override fun onDeviceConnected() { ready = true }
            override fun onResponse(pData: ByteArray) { replies.add(pData) }
            override fun onError(errorCode: Int) {}
            override fun onDeviceDisconnected() {}
        })
        // connect only starts the attempt; onDeviceConnected, posted to the main looper once
        // notifications are on, sets ready.
        link.connect(mac)
        TestSupport.idleUntil { ready }
        // Two writes the lock must join to check the password; 16 + 32 bytes back in three notifications.
        link.sendData(BLEProtocol.getLogOnProtocol("0123456789abcdef", 2))
        TestSupport.idleUntil { replies.isNotEmpty() }
        // single() checks that receive joined the three notifications into exactly one reply.
        val reply = replies.single()
        // 48 is the 16-byte header plus the 32 bytes of extra data that the header's length field
        // announces.
        assertEquals(listOf(48, "00"), listOf(reply.size, HeaderPacket16(reply).errorCode))
        assertEquals(mac.lowercase(), TerminalInfoPacket(VirdiBLeDataUtil.getbytes(reply, 16, 32)).getMacAddress())
    }
}
