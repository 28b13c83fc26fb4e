/*
 * Wraps a fixed 32-byte little-endian packet header in a ByteBuffer and reads or writes each field
 * at a fixed offset: start byte, command, CID, TID, three parameters (the third also read as a
 * TimeInfoPacket), error code, extra data length and two checksums. A header is built either
 * zeroed or from the first 32 bytes of received data, filled through the setters and taken out
 * with getBytes. Scalar fields use absolute get and put at the IDX_ offsets, which ignore the
 * buffer position. The array fields move the position before a relative transfer, which is why
 * several setters reset it first.
 */
package com.pelsato.virditechblemanager.packet;

import com.pelsato.virditechblemanager.VirdiBLeDataUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderPacket {
    //멤버변수
    ByteBuffer byteBuffer = null;

    //고정값 정의
    public static final int SIZE_START = 1;
    public static final int SIZE_COMMAND = 1;
    public static final int SIZE_CID = 2;
    public static final int SIZE_TID = 4;
    public static final int SIZE_PARAM1 = 4;
    public static final int SIZE_PARAM2 = 4;
    public static final int SIZE_PARAM3 = 8;
    public static final int SIZE_TIME_INFO = 8;
    public static final int SIZE_ERROR_CODE = 4;
    public static final int SIZE_EXTRA_DATA_LEN = 2;
    public static final int SIZE_HEADER_CHECKSUM = 1;
    public static final int SIZE_EXTRA_CHECKSUM = 1;
    /**
     * The offsets below add up to this: start 0, command 1, CID 2–3, TID 4–7, param1 8–11, param2
     * 12–15, param3 16–23, error code 24–27, extra length 28–29, header checksum 30, extra
     * checksum 31.
     */
    public static final int PACKET_SIZE = 32;

    //Command
    public static final int COMMAND_LOGIN = 14;
    public static final int COMMAND_SET_ENCRYPTION = 215;

    // 위치 정의
    public static final int IDX_START = 0;
    /**
     * Each offset is the previous offset plus the previous field's size, so resizing one field
     * moves every later field.
     */
    public static final int IDX_COMMAND = IDX_START + SIZE_START;
    public static final int IDX_CID = IDX_COMMAND + SIZE_COMMAND;
    public static final int IDX_TID = IDX_CID + SIZE_CID;
    public static final int IDX_PARAM1 = IDX_TID + SIZE_TID;
    public static final int IDX_PARAM2 = IDX_PARAM1 + SIZE_PARAM1;
    public static final int IDX_PARAM3 = IDX_PARAM2 + SIZE_PARAM2;
    public static final int IDX_ERROR_CODE = IDX_PARAM3 + SIZE_PARAM3;
    public static final int IDX_EXTRA_DATA_LEN = IDX_ERROR_CODE + SIZE_ERROR_CODE;
    public static final int IDX_HEADER_CHECKSUM = IDX_EXTRA_DATA_LEN + SIZE_EXTRA_DATA_LEN;
    public static final int IDX_EXTRA_CHECKSUM = IDX_HEADER_CHECKSUM + SIZE_HEADER_CHECKSUM;

    public HeaderPacket(){
        // Putting the zero array fills the buffer and leaves its position at 32, so a relative put
        // fails until the position is moved back.
        byte[] byte32 = new byte[PACKET_SIZE];
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(byte32);
    }

    public HeaderPacket(byte[] data){
        byteBuffer = ByteBuffer.allocate(PACKET_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // data must hold at least 32 bytes or put throws; bytes after the first 32 are ignored.
        byteBuffer.put(data, 0, PACKET_SIZE);
    }

    //Data return
    public byte[] getBytes(){
        ((Buffer) byteBuffer).position(0);
        // Returns the backing array itself, so later setter calls change the array already handed
        // out.
        return byteBuffer.array();
    }

    public void setBytes(byte[] data){
        ((Buffer) byteBuffer).position(0);
        // Data longer than 32 bytes overflows the buffer; shorter data overwrites only the leading
        // bytes.
        byteBuffer.put(data);
    }

    public int getStart(){
        return byteBuffer.get(IDX_START) & 0xFF;
    }

    public void setStart(int start){
        byteBuffer.put(IDX_START, (byte)start);
    }

    public int getCommand(){
        return byteBuffer.get(IDX_COMMAND) & 0xFF;
    }

    public void setCommand(int command){
        byteBuffer.put(IDX_COMMAND, (byte)command);
    }

    public int getCID(){
        // The short is not masked, so CID values of 0x8000 and above come back negative.
        return byteBuffer.getShort(IDX_CID);
    }

    public void setCID(int CID){
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putShort(IDX_CID, (short)CID);
    }

    public int getTID(){
        return byteBuffer.getInt(IDX_TID);

    }

    public void setTID(int TID){
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putInt(IDX_TID, TID);
    }

    public int getParam1() {
        return byteBuffer.getInt(IDX_PARAM1);
    }

    public void setParam1(int param1){
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putInt(IDX_PARAM1, param1);
    }

    public int getParam2() {
        return  byteBuffer.getInt(IDX_PARAM2);
    }

    public void setParam2(int param2){
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putInt(IDX_PARAM2, param2);
    }

    public byte[] getParam3(){
        byte[] p3 = new byte[SIZE_PARAM3];
        ((Buffer) byteBuffer).position(IDX_PARAM3);
        byteBuffer.get(p3, 0, SIZE_PARAM3);
        return p3;
    }

    public void setParam3(byte[] param3){
        if(param3 != null) {
            ((Buffer) byteBuffer).position(IDX_PARAM3);
            // Writes all of param3 from offset 16, so more than 8 bytes run on into the error code
            // field. A null array leaves the header unchanged.
            byteBuffer.put(param3, 0 ,param3.length);
        }
    }

    public TimeInfoPacket getTimeInfo(){
        byte[] timeInfo = new byte[SIZE_TIME_INFO];
        ((Buffer) byteBuffer).position(IDX_PARAM3);
        byteBuffer.get(timeInfo, 0, SIZE_TIME_INFO);
        return new TimeInfoPacket(timeInfo);
    }

    public void setTimeInfo(TimeInfoPacket timeInfo){
        ((Buffer) byteBuffer).position(IDX_PARAM3);
        byteBuffer.put(timeInfo.getBytes(), 0, timeInfo.getBytes().length);
    }

    public String getErrorCode() {
        // Read as a little-endian int, the four error code bytes come out last byte first: 0x31
        // 0x30 0x30 0x32 gives 0x32303031, hex "32303031". Long.toHexString drops leading zeros,
        // so a last byte below 0x10 yields fewer than 8 digits.
        return VirdiBLeDataUtil.convertHexToString(Long.toHexString(byteBuffer.getInt(IDX_ERROR_CODE) & 0xFFFFFFFFL));
    }

    public String getOrgErrorCode() {
        byte[] temp = new byte[SIZE_ERROR_CODE];
        ((Buffer) byteBuffer).position(IDX_ERROR_CODE);
        byteBuffer.get(temp, 0, SIZE_ERROR_CODE);

        String tempErrorCode = "";
        for(int i = 0; i < SIZE_ERROR_CODE; i++)
            tempErrorCode += ((Long.toHexString(temp[i] & 0xFF).length()) == 1)?"0" + Long.toHexString(temp[i] & 0xFF):Long.toHexString(temp[i] & 0xFF);

        return tempErrorCode;
    }

    public void setErrorCode(String errorCode) {
        // Each character is stored as its low 8 bits, e.g. "0001" becomes 0x30 0x30 0x30 0x31. A
        // code longer than 4 characters runs on into the extra data length field.
        byte[] temp = new byte[errorCode.length()];

        for(int i = 0 ;i < errorCode.length(); i++)
            temp[i] = (byte)(errorCode.charAt(i));

        ((Buffer) byteBuffer).position(IDX_ERROR_CODE);
        byteBuffer.put(temp, 0, errorCode.length());
    }

    public int getExtraDataLen(){
        // Also sign-extended, so lengths above 32767 read back negative.
        return byteBuffer.getShort(IDX_EXTRA_DATA_LEN);
    }

    public void setExtraDataLen(int len){
        ((Buffer) byteBuffer).position(0);
        byteBuffer.putShort(IDX_EXTRA_DATA_LEN, (short)0);
        byteBuffer.putShort(IDX_EXTRA_DATA_LEN, (short)len);
    }

    public int getHeaderCheckSum(){
        // Masked to 0–255, so the checksum compares as unsigned.
        return byteBuffer.get(IDX_HEADER_CHECKSUM) & 0xFF;
    }

    public void setHeaderCheckSum(int check){
        byteBuffer.put(IDX_HEADER_CHECKSUM, (byte)check);
    }

    public int getExtraCheckSum(){
        return byteBuffer.get(IDX_EXTRA_CHECKSUM) & 0xFF;
    }

    public void setExtraCheckSum(int check){
        byteBuffer.put(IDX_EXTRA_CHECKSUM, (byte)check);
    }
}
