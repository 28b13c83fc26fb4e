package kr.co.obriria.smartashley.reference.ble;

/**
 * A terminal found by the scan: its address ("AA:BB:CC:DD:EE:FF") and its advertised name.
 */
public class BLEDevice {
    /**
     * BLEConnectManager.connect rejects a mac that is not upper-case hex separated by colons.
     */
    private String mac;
    private String bleName;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }
}
