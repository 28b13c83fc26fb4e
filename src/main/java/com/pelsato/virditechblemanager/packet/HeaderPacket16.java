/*
 * Wraps a 16-byte little-endian header frame in a ByteBuffer and reads or writes each field at a
 * fixed offset: start at byte 0, command at 1, error code at 2-3, param1 at 4-5, param2 at 6-7,
 * param3 at 8-11, extra data length at 12-13, header checksum at 14 and extra checksum at 15. Most
 * accessors use absolute get and put, so they ignore the buffer position. The relative ones
 * (setBytes, setErrorCode, getParam3, setParam3) first move the position to their field.
 */
package com.pelsato.virditechblemanager.packet;

import com.pelsato.virditechblemanager.VirdiBLeDataUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderPacket16 {

    public static final int PACKET_SIZE = 16;
    /**
     * getBytes hands out this buffer's backing array, so writes made through that array change the
     * packet, and later setter calls change an array already returned.
     */
    ByteBuffer byteBuffer = null;

    public static final int SIZE_START          = 1;
    public static final int SIZE_COMMAND        = 1;
    public static final int SIZE_ERROR_CODE     = 2;
    public static final int SIZE_PARAM1         = 2;
    public static final int SIZE_PARAM2         = 2;
    public static final int SIZE_PARAM3         = 4;
    public static final int SIZE_EXTRA_DATA_LEN = 2;
    public static final int SIZE_HEADER_CHECKSUM= 1;
    public static final int SIZE_EXTRA_CHECKSUM = 1;

    /**
     * Each offset is the previous offset plus the previous size, so the last field ends at 15 and
     * the sizes sum to PACKET_SIZE; changing one size shifts every later field.
     */
    public static final int IDX_START           = 0;
    public static final int IDX_COMMAND         = IDX_START + SIZE_START;
    public static final int IDX_ERROR_CODE      = IDX_COMMAND + SIZE_COMMAND;
    public static final int IDX_PARAM1          = IDX_ERROR_CODE + SIZE_ERROR_CODE;
    public static final int IDX_PARAM2          = IDX_PARAM1 + SIZE_PARAM1;
    public static final int IDX_PARAM3          = IDX_PARAM2 + SIZE_PARAM2;
    public static final int IDX_EXTRA_DATA_LEN  = IDX_PARAM3 + SIZE_PARAM3;
    public static final int IDX_HEADER_CHECKSUM = IDX_EXTRA_DATA_LEN + SIZE_EXTRA_DATA_LEN;
    public static final int IDX_EXTRA_CHECKSUM  = IDX_HEADER_CHECKSUM + SIZE_HEADER_CHECKSUM;


    public HeaderPacket16() {
        byte[] value = new byte[PACKET_SIZE];
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The zero array leaves every byte zero and the position at 16, which does no harm because
        // each accessor sets its own offset.
        byteBuffer.put(value);
    }

    public HeaderPacket16(byte[] value) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Only the first 16 bytes are copied; a shorter array throws IndexOutOfBoundsException and
        // any extra bytes are ignored.
        byteBuffer.put(value, 0, PACKET_SIZE);
    }

    public byte[] getBytes() {
        ((Buffer) byteBuffer).position(0);
        return byteBuffer.array();
    }

    public void setBytes(byte[] value) {
        ((Buffer) byteBuffer).position(0);
        // This is a relative put from offset 0: fewer than 16 bytes leave the rest unchanged, and
        // more than 16 throw BufferOverflowException.
        byteBuffer.put(value);
    }

    public int getStart() {
        return byteBuffer.get(IDX_START) & 0xFF;
    }

    public void setStart(int start) {
        byteBuffer.put(IDX_START, (byte) start);
    }

    public int getCommand() {
        return byteBuffer.get(IDX_COMMAND) & 0xFF;
    }

    public void setCommand(int command) {
        byteBuffer.put(IDX_COMMAND, (byte)command);
    }

    /**
     * The short is taken unsigned, so a value with its top bit set still gives four hex digits.
     */
    public String getErrorCode() {
        // The read is little-endian: if byte 2 is 0x45 and byte 3 is 0x31, code is 0x3145 and hex
        // is "3145".
        short code = byteBuffer.getShort(IDX_ERROR_CODE);
        String hex = Long.toHexString(code & 0xFFFF);
        return VirdiBLeDataUtil.convertHexToString(hex);
    }

    public void setErrorCode(String errorCode) {
        byte[] buf = new byte[errorCode.length()];
        for (int i = 0; i < errorCode.length(); i++) {
            // Each char keeps only its low 8 bits; a two-char string fills the field exactly,
            // while a longer one spills into param1 and the later fields.
            buf[i] = (byte)errorCode.charAt(i);
        }
        ((Buffer) byteBuffer).position(IDX_ERROR_CODE);
        byteBuffer.put(buf, 0, buf.length);
    }

    public int getParam1() {
        // getShort sign-extends, so the bytes 0xFF 0xFF give -1 rather than 65535; param2 and the
        // extra data length read the same way.
        return byteBuffer.getShort(IDX_PARAM1);
    }

    public void setParam1(int param1) {
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putShort(IDX_PARAM1, (short)param1);
    }

    public byte[] getParam1ByteArray() {
        byte[] value = new byte[2];
        value[0] = byteBuffer.get(IDX_PARAM1);
        value[1] = byteBuffer.get(IDX_PARAM1 + 1);
        return value;
    }
    public byte[] getParam2ByteArray() {
        byte[] value = new byte[2];
        value[0] = byteBuffer.get(IDX_PARAM2);
        value[1] = byteBuffer.get(IDX_PARAM2 + 1);
        return value;
    }

    public void setParam1(byte[] param) {
        byteBuffer.put(IDX_PARAM1, param[0]);
        byteBuffer.put(IDX_PARAM1 + 1, param[1]);
    }

    public int getParam2() {
        return byteBuffer.getShort(IDX_PARAM2);
    }

    public void setParam2(byte[] param) {
        byteBuffer.put(IDX_PARAM2, param[0]);
        byteBuffer.put(IDX_PARAM2 + 1, param[1]);
    }

    public void setParam2(int param2) {
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putShort(IDX_PARAM2, (short)param2);
    }

    public byte[] getParam3() {
        byte[] value = new byte[4];
        ((Buffer) byteBuffer).position(IDX_PARAM3);
        // This relative get leaves the position at 12 afterwards.
        byteBuffer.get(value, 0, 4);
        return value;
    }

    public int getParam3Int() {
        return byteBuffer.getInt(IDX_PARAM3);
    }

    public void setParam3(byte[] param) {
        if(param == null)
            return;

        ((Buffer) byteBuffer).position(IDX_PARAM3);
        // Every byte of param is written from offset 8, so an array longer than 4 overwrites the
        // extra data length and the checksums.
        byteBuffer.put(param, 0, param.length);
    }

    public int getExtraDataLen() {
        return byteBuffer.getShort(IDX_EXTRA_DATA_LEN);
    }

    public void setExtraDataLen(int len) {
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putShort(IDX_EXTRA_DATA_LEN, (short)0);
        // The int is cut to its low 16 bits, so a length of 65536 is stored as 0.
        byteBuffer.putShort(IDX_EXTRA_DATA_LEN, (short)len);
    }

    public int getHeaderCheckSum() {
        return byteBuffer.get(IDX_HEADER_CHECKSUM) & 0xFF;
    }

    public void setHeaderCheckSum(int checksum) {
        // The given byte is stored as it is; nothing in this class computes it, and the getter
        // returns it unsigned in the range 0..255.
        byteBuffer.put(IDX_HEADER_CHECKSUM, (byte)checksum);
    }

    public int getExtraCheckSum() {
        return byteBuffer.get(IDX_EXTRA_CHECKSUM) & 0xFF;
    }

    public void setExtraCheckSum(int checksum) {
        byteBuffer.put(IDX_EXTRA_CHECKSUM, (byte)checksum);
    }



}
