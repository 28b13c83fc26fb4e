package com.pelsato.virditechblemanager;

/**
 * One write's worth of packet bytes, at most MAX_SIZE long.
 */
public class VirdiBLeBuffer {

    /**
     * Payload of one write at the default ATT MTU of 23.
     */
    public static final int MAX_SIZE = 20;

    private byte[] buffer;

    /**
     * Copies length bytes of src starting at offset.
     */
    public VirdiBLeBuffer(byte[] src, int offset, int length) {
        // Copied, so later changes to src do not alter this write. A range past src throws.
        buffer = new byte[length];
        System.arraycopy(src, offset, buffer, 0, length);
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
