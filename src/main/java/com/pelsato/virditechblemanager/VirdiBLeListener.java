package com.pelsato.virditechblemanager;

/**
 * Events of the BLE link. onDeviceConnected, onError and onDeviceDisconnected come on the main
 * looper; onResponse may come on any thread.
 */
public interface VirdiBLeListener {

    /**
     * The link is up and the reply notifications are on, so requests can be sent.
     */
    void onDeviceConnected();

    /**
     * One whole reply: the header followed by all of its extra data.
     */
    void onResponse(byte[] pData);

    /**
     * errorCode is one of the ERROR_ codes of BLEConnectManager.
     */
    void onError(int errorCode);

    /**
     * Also follows a setup failure, after its onError.
     */
    void onDeviceDisconnected();
}
