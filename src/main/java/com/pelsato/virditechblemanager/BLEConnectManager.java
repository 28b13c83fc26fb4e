package com.pelsato.virditechblemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelsato.virditechblemanager.packet.BaseValues;
import com.pelsato.virditechblemanager.packet.HeaderPacket16;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * One GATT link to a terminal: connect, write requests to RX in chunks, rebuild replies from the
 * TX notifications by the header's extra-data length. Scanning is left to the caller.
 * onDeviceConnected, onError and onDeviceDisconnected are delivered on the main looper.
 */
public class BLEConnectManager {

    /**
     * Header layout; it knows its size and where its 2-byte little-endian extra-data length is.
     */
    public enum HeaderType {
        TYPE_16BYTE_HEADER(HeaderPacket16.PACKET_SIZE, HeaderPacket16.IDX_EXTRA_DATA_LEN);

        private final int size;
        private final int idxExtraDataLen;

        HeaderType(int size, int idxExtraDataLen) {
            this.size = size;
            this.idxExtraDataLen = idxExtraDataLen;
        }
    }

    // onError codes; they stay clear of the terminal's and the app's own codes.
    public static final int ERROR_CONNECT = 901;
    public static final int ERROR_SERVICE = 902;
    public static final int ERROR_NOTIFY = 903;
    public static final int ERROR_NOT_CONNECTED = 904;
    public static final int ERROR_WRITE = 905;
    public static final int ERROR_RESPONSE = 906;

    private static final String TAG = "BLEConnectManager";

    private Context mContext;
    private HeaderType mHeaderType;
    private VirdiBLeListener mVirdiBLeListener;
    /**
     * Listener events other than onResponse are posted here, so they reach the listener on the
     * main looper.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mRxCharacteristic;
    // mConnected: the link is up; mReady: notifications are on and requests can be written.
    private boolean mConnected;
    private boolean mReady;

    /**
     * Null while no request is being written. The list is held as given, not copied, so the caller
     * must not change it until the writes finish.
     */
    private ArrayList<VirdiBLeBuffer> mSendQueue;
    /**
     * Index of the next buffer to write, not of the one in flight.
     */
    private int mSendIndex;
    /**
     * Holds notification bytes that do not yet make a whole reply.
     */
    private ByteArrayOutputStream mReceiveBuffer = new ByteArrayOutputStream();

    public BLEConnectManager(Context context, HeaderType headerType) {
        // The application context is kept, so the manager never holds on to an activity.
        mContext = context.getApplicationContext();
        mHeaderType = headerType;
    }

    public void setHeaderType(HeaderType headerType) {
        mHeaderType = headerType;
    }

    public void setVirdiBLeListener(VirdiBLeListener listener) {
        mVirdiBLeListener = listener;
    }

    /**
     * Starts connecting to mac and returns at once; false only when the attempt cannot start.
     * Any earlier link is closed without a callback.
     */
    public synchronized boolean connect(String mac) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            VirdiLog.error(TAG, "connect : no adapter or bad address " + mac);
            return false;
        }
        // Clearing mBluetoothGatt first means callbacks from the old gatt fail the gatt !=
        // mBluetoothGatt check and are ignored.
        close();

        VirdiLog.debug(TAG, "connect " + mac);
        // autoConnect false makes one direct attempt; TRANSPORT_LE keeps dual-mode phones from
        // trying classic Bluetooth.
        mBluetoothGatt = adapter.getRemoteDevice(mac).connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // connectGatt can return null, and then no callback will ever come.
        return mBluetoothGatt != null;
    }

    /**
     * True when a live link is being torn down; onDeviceDisconnected follows. False, with no
     * callback, when nothing is connected.
     */
    public synchronized boolean disconnect() {
        if (mBluetoothGatt == null) {
            return false;
        }
        if (!mConnected) {
            // Still connecting: drop the attempt.
            close();
            return false;
        }
        VirdiLog.debug(TAG, "disconnect");
        // The gatt is only disconnected here; it is released in the STATE_DISCONNECTED callback,
        // which also posts onDeviceDisconnected.
        mBluetoothGatt.disconnect();
        return true;
    }

    /**
     * Writes the buffers in order to RX, each after the previous write is acknowledged. The
     * reply comes through onResponse.
     */
    public synchronized void sendData(ArrayList<VirdiBLeBuffer> data) {
        // Reset even when not ready, so leftover bytes of an earlier reply are never joined to the
        // next one.
        mReceiveBuffer.reset();
        if (!mReady) {
            VirdiLog.error(TAG, "sendData : not connected");
            postError(ERROR_NOT_CONNECTED);
            return;
        }
        mSendQueue = data;
        mSendIndex = 0;
        writeNext();
    }

    private void writeNext() {
        // An empty list writes nothing and reports no error. Callers already hold the lock.
        if (mSendQueue == null || mSendIndex >= mSendQueue.size()) {
            mSendQueue = null;
            return;
        }
        byte[] chunk = mSendQueue.get(mSendIndex++).getBuffer();
        VirdiLog.error(TAG, "write", chunk);
        mRxCharacteristic.setValue(chunk);
        // A false return means no onCharacteristicWrite will follow, so the rest of the queue is
        // dropped here.
        if (!mBluetoothGatt.writeCharacteristic(mRxCharacteristic)) {
            mSendQueue = null;
            postError(ERROR_WRITE);
        }
    }

    /**
     * Appends one notification and hands every complete reply (header plus extra data) to the
     * listener; bytes past a reply are kept for the next one.
     */
    private void receive(BluetoothGatt gatt, byte[] value) {
        // Replies are collected under the lock and handed out after it is released.
        ArrayList<byte[]> replies = new ArrayList<>();
        synchronized (this) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            mReceiveBuffer.write(value, 0, value.length);
            byte[] data = mReceiveBuffer.toByteArray();
            int start = 0;
            // The length field is only read once a whole header is in the buffer.
            while (data.length - start >= mHeaderType.size) {
                int idx = start + mHeaderType.idxExtraDataLen;
                // Little-endian: bytes 0x20 0x00 give 32.
                int extraLen = (data[idx] & 0xFF) | ((data[idx + 1] & 0xFF) << 8);
                if (extraLen > BaseValues.BUFFER_PER_EXTRA_PACKET) {
                    VirdiLog.error(TAG, "receive : extra data too long " + extraLen);
                    // The framing can no longer be trusted, so everything buffered is thrown away.
                    start = data.length;
                    postError(ERROR_RESPONSE);
                    break;
                }
                int total = mHeaderType.size + extraLen;
                // The reply is incomplete, so it waits for more notifications. Example: a 16-byte
                // header with length 32 needs 48 bytes, which arrive as 20, 20 and 8.
                if (data.length - start < total) {
                    break;
                }
                replies.add(VirdiBLeDataUtil.getbytes(data, start, total));
                start += total;
            }
            mReceiveBuffer.reset();
            // Bytes after the last whole reply start the next one.
            mReceiveBuffer.write(data, start, data.length - start);
        }
        for (byte[] reply : replies) {
            VirdiLog.error(TAG, "response", reply);
            // Runs on the GATT callback thread, not the main looper.
            if (mVirdiBLeListener != null) {
                mVirdiBLeListener.onResponse(reply);
            }
        }
    }

    /**
     * Reports a failure while the link is being set up, then closes it and reports the
     * disconnect.
     */
    private void fail(int errorCode) {
        VirdiLog.error(TAG, "fail " + errorCode);
        postError(errorCode);
        // close() clears mBluetoothGatt, so this gatt's STATE_DISCONNECTED is ignored. The
        // disconnect is therefore reported here, after the error.
        close();
        postDisconnected();
    }

    /**
     * Forgets the link first, so the callbacks that disconnect() may still bring are ignored.
     */
    private void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        // Cleared before disconnect(), so any callback it brings is treated as stale.
        mBluetoothGatt = null;
        mRxCharacteristic = null;
        mConnected = false;
        mReady = false;
        mSendQueue = null;
        mReceiveBuffer.reset();
        if (gatt != null) {
            gatt.disconnect();
            // After close() this gatt delivers no more callbacks.
            gatt.close();
        }
    }

    private void postError(final int errorCode) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVirdiBLeListener != null) {
                    mVirdiBLeListener.onError(errorCode);
                }
            }
        });
    }

    private void postDisconnected() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVirdiBLeListener != null) {
                    mVirdiBLeListener.onDeviceDisconnected();
                }
            }
        });
    }

    /**
     * Callbacks of a gatt other than the current one (an earlier, closed link) are ignored.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BLEConnectManager.this) {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                VirdiLog.debug(TAG, "onConnectionStateChange status " + status + " state " + newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Connected with a failure status counts as a failed connect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(ERROR_CONNECT);
                        return;
                    }
                    mConnected = true;
                    // A false return means onServicesDiscovered will not come.
                    if (!gatt.discoverServices()) {
                        fail(ERROR_SERVICE);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before close() clears mReady.
                    boolean ready = mReady;
                    // The link is already down, so it is only released.
                    mBluetoothGatt = null;
                    gatt.close();
                    close();
                    // A connect that never got ready ends with a GATT error status.
                    if (!ready && status != BluetoothGatt.GATT_SUCCESS) {
                        postError(ERROR_CONNECT);
                    }
                    postDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BLEConnectManager.this) {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                BluetoothGattService service = (status == BluetoothGatt.GATT_SUCCESS)
                        ? gatt.getService(VirdiGattAttributes.RX_SERVICE_UUID) : null;
                BluetoothGattCharacteristic rx = (service == null) ? null : service.getCharacteristic(VirdiGattAttributes.RX_CHAR_UUID);
                BluetoothGattCharacteristic tx = (service == null) ? null : service.getCharacteristic(VirdiGattAttributes.TX_CHAR_UUID);
                if (rx == null || tx == null) {
                    fail(ERROR_SERVICE);
                    return;
                }
                BluetoothGattDescriptor cccd = tx.getDescriptor(VirdiGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                // setCharacteristicNotification only routes notifications on the phone. Writing
                // the CCCD makes the terminal send them.
                if (cccd == null || !gatt.setCharacteristicNotification(tx, true)) {
                    fail(ERROR_NOTIFY);
                    return;
                }
                // Held now, but sendData only writes once mReady is set in onDescriptorWrite.
                mRxCharacteristic = rx;
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(cccd)) {
                    fail(ERROR_NOTIFY);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BLEConnectManager.this) {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(ERROR_NOTIFY);
                    return;
                }
                // Ready only after the CCCD write succeeds, so a reply cannot arrive before
                // notifications are on.
                mReady = true;
                VirdiLog.debug(TAG, "ready");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVirdiBLeListener != null) {
                            mVirdiBLeListener.onDeviceConnected();
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BLEConnectManager.this) {
                // Acks for other characteristics, or acks that arrive after the queue was dropped,
                // are ignored.
                if (gatt != mBluetoothGatt || mSendQueue == null
                        || !VirdiGattAttributes.RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNext();
                } else {
                    VirdiLog.error(TAG, "onCharacteristicWrite status " + status);
                    // The remaining buffers are not written.
                    mSendQueue = null;
                    postError(ERROR_WRITE);
                }
            }
        }

        // Before API 33 the value is read from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications without a value, or from other characteristics, are skipped.
            if (value != null && VirdiGattAttributes.TX_CHAR_UUID.equals(characteristic.getUuid())) {
                receive(gatt, value);
            }
        }
    };
}
