package com.pelsato.virditechblemanager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Static helpers for building and reading packets.
 */
public class VirdiBLeDataUtil {

    /**
     * Returns a copy of src[offset, offset + length); a short src or a negative length throws.
     */
    public static byte[] getbytes(byte[] src, int offset, int length) {
        byte[] dst = new byte[length];
        System.arraycopy(src, offset, dst, 0, length);
        return dst;
    }

    /**
     * 8-bit additive sum of all bytes, so zero bytes do not change it.
     */
    public static byte getCheckSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            // Bytes are signed, but the low 8 bits come out the same: 0xFF + 0x02 gives -1 + 2 =
            // 1.
            sum += b;
        }
        return (byte) sum;
    }

    public static ArrayList<VirdiBLeBuffer> makeBlePacket(byte[] header) {
        return makeBlePacket(header, null);
    }

    /**
     * Joins the finished header and the extra data and cuts them, in order, into buffers of at
     * most VirdiBLeBuffer.MAX_SIZE bytes. Nothing in the packet is changed.
     */
    public static ArrayList<VirdiBLeBuffer> makeBlePacket(byte[] header, byte[] extra) {
        int extraLen = (extra == null) ? 0 : extra.length;
        byte[] packet = new byte[header.length + extraLen];
        System.arraycopy(header, 0, packet, 0, header.length);
        if (extra != null) {
            System.arraycopy(extra, 0, packet, header.length, extraLen);
        }

        ArrayList<VirdiBLeBuffer> list = new ArrayList<>();
        // Example: a 32-byte packet gives buffers of 20 and 12 bytes. An empty packet gives an
        // empty list.
        for (int i = 0; i < packet.length; i += VirdiBLeBuffer.MAX_SIZE) {
            list.add(new VirdiBLeBuffer(packet, i, Math.min(VirdiBLeBuffer.MAX_SIZE, packet.length - i)));
        }
        return list;
    }

    /**
     * Turns each pair of hex digits into one character, e.g. "3031" becomes "01". Odd-length
     * text is padded with a leading '0' first.
     */
    public static String convertHexToString(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            // Each pair becomes one char of 0 to 255, with no charset decoding. A non-hex pair
            // throws NumberFormatException.
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * Hex text to bytes, two digits a byte; ':' and '-' separators are skipped, so MAC text such as
     * "AA:BB:CC:DD:EE:FF" works too.
     */
    public static byte[] hexStringToByteArrayForMac(String s) {
        String hex = s.replace(":", "").replace("-", "");
        // With an odd digit count, the last digit is dropped.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Walks the advertising structures [len][type][data] of a scan record, which may be null, and
     * keeps the local name; the complete name (0x09) wins over the shortened one (0x08).
     */
    public static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
        String name = null;
        if (advertisedData != null) {
            int i = 0;
            while (i + 1 < advertisedData.length) {
                int len = advertisedData[i] & 0xFF;
                // A zero length marks the end of the significant data. A structure running past
                // the end stops the walk.
                if (len == 0 || i + 1 + len > advertisedData.length) {
                    break;
                }
                int type = advertisedData[i + 1] & 0xFF;
                if (type == 0x09 || (type == 0x08 && name == null)) {
                    // len counts the type byte, so the name is len - 1 bytes long.
                    name = new String(advertisedData, i + 2, len - 1, StandardCharsets.UTF_8).trim();
                }
                // Skips the length byte plus len bytes.
                i += len + 1;
            }
        }
        return new BleAdvertisedData(name);
    }

    /**
     * What a scan record advertises; the name is null when it has none.
     */
    public static class BleAdvertisedData {
        private String name;

        BleAdvertisedData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
