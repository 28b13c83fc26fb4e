package com.pelsato.virditechblemanager;

import java.util.UUID;

/**
 * GATT identifiers of the terminal. The terminal advertises RX_SERVICE_UUID, which holds
 * RX_CHAR_UUID (app to terminal, written) and TX_CHAR_UUID (terminal to app, notified).
 */
public class VirdiGattAttributes {
    /**
     * All three lie on the Bluetooth base UUID, so they are the 16-bit values FFF0, FFF1 and FFF2.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
