/*
 * Holds an 8-byte little-endian time frame: a two-byte year at offsets 0-1, then one byte each for
 * month, day, hour, minute, second and day of week at offsets 2 to 7. Each getter and setter reads
 * or writes its field at a fixed offset. getBytes returns the backing array itself, so the
 * returned array reflects later setter calls.
 */
package com.pelsato.virditechblemanager.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TimeInfoPacket {

    public static final int PACKET_SIZE = 8;
    ByteBuffer byteBuffer = null;

    public static final int SIZE_YEAR               = 2;
    public static final int SIZE_MONTH              = 1;
    public static final int SIZE_DAY                = 1;
    public static final int SIZE_HOUR               = 1;
    public static final int SIZE_MIN                = 1;
    public static final int SIZE_SEC                = 1;
    public static final int SIZE_DAY_OF_WEEK        = 1;

    public static final int IDX_YEAR                = 0;
    public static final int IDX_MONTH               = IDX_YEAR + SIZE_YEAR;
    public static final int IDX_DAY                 = IDX_MONTH + SIZE_MONTH;
    public static final int IDX_HOUR                = IDX_DAY + SIZE_DAY;
    public static final int IDX_MIN                 = IDX_HOUR + SIZE_HOUR;
    public static final int IDX_SEC                 = IDX_MIN + SIZE_MIN;
    public static final int IDX_DAY_OF_WEEK         = IDX_SEC + SIZE_SEC;


    public TimeInfoPacket() {
        byte[] value = new byte[PACKET_SIZE];
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(value);
    }

    public TimeInfoPacket(byte[] value) {
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Only the first 8 bytes are copied; a shorter array throws IndexOutOfBoundsException.
        byteBuffer.put(value, 0, PACKET_SIZE);
    }

    public byte[] getBytes() {
        ((Buffer) byteBuffer).position(0);
        return byteBuffer.array();
    }

    public int getYear() {
        // The read is little-endian and sign-extended: the bytes 0x02 then 0x01 give 0x0102, and a
        // stored value above 32767 comes back negative.
        return byteBuffer.getShort(IDX_YEAR);
    }

    public void setYear(int year) {
        ((Buffer) byteBuffer).position(0);
        // Only the low 16 bits are kept, with the low byte written first.
        byteBuffer.putShort(IDX_YEAR, (short)year);
    }

    public int getMonth() {
        return byteBuffer.get(IDX_MONTH) & 0xFF;
    }

    public void setMonth(int month) {
        // Single-byte fields keep the low 8 bits when set and are read back unsigned, so 200
        // survives a round trip but 256 reads back as 0.
        byteBuffer.put(IDX_MONTH, (byte)month);
    }

    public int getDay() {
        return byteBuffer.get(IDX_DAY) & 0xFF;
    }

    public void setDay(int day) {
        byteBuffer.put(IDX_DAY, (byte)day);
    }

    public int getHour() {
        return byteBuffer.get(IDX_HOUR) & 0xFF;
    }

    public void setHour(int hour) {
        byteBuffer.put(IDX_HOUR, (byte)hour);
    }

    /**
     * The second and minute accessors appear in swapped order, but the IDX constants still place
     * the minute at offset 5 and the second at offset 6.
     */
    public int getSec() {
        return byteBuffer.get(IDX_SEC) & 0xFF;
    }

    public void setSec(int sec) {
        byteBuffer.put(IDX_SEC, (byte)sec);
    }

    public int getMin() {
        return byteBuffer.get(IDX_MIN) & 0xFF;
    }

    public void setMin(int min) {
        byteBuffer.put(IDX_MIN, (byte)min);
    }

    public int getDayOfWeek() {
        return byteBuffer.get(IDX_DAY_OF_WEEK) & 0xFF;
    }

    public void setDayOfWeek(int dayOfWeek) {
        byteBuffer.put(IDX_DAY_OF_WEEK, (byte)dayOfWeek);
    }
}
