/*
 * Stand-in for the door lock, a device that can't be had here: a plain BLE peripheral plugged into
 * Robolectric's Bluetooth shadows so the app's code can run. It advertises its name with
 * VirdiGattAttributes.RX_SERVICE_UUID, accepts the app's GATT link, rebuilds each request from the
 * chunks written to RX by its length and answers on TX in the app's 16-byte header framing, from
 * its own state: passwords, settings, clock, cards, fingers, D-keys, ids, registration and a log.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.VirdiGattAttributes;
import com.pelsato.virditechblemanager.packet.HeaderPacket16;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as the lock's side of a BLE link inside Robolectric: comeInRange installs this object as
 * the device's connection interceptor and hands an advert to the running scans.
 * onNewGattConnection then resets the per-link state (log-on level, session key, page cursors,
 * half-read request) on the main looper and puts the wire callback between the shadow and the app;
 * credentials, settings, registration and the log carry over from one link to the next. wire notes
 * the descriptor write that turns notifications on and passes each RX write to received, which
 * collects chunks until the length in header bytes 12 and 13 is covered, then posts handle. handle
 * checks the refused command, answers log-on, key exchange, door open and time sync at any time,
 * answers any other command with "14" until a log-on succeeds, and sends the reply back on TX in
 * 20-byte notifications once notifications are on.
 */
public class StandInLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final int TYPE_KEYPAD = 0;
    public static final int TYPE_FINGERPRINT = 1;
    public static final int TYPE_DUMMY = 9;

    // Event codes this lock writes to its log.
    public static final int EVENT_LOGON_FAIL = 0x11;
    public static final int EVENT_REGISTER = 0x12;
    public static final int EVENT_TIME_SET = 0x13;
    public static final int EVENT_SETTINGS = 0x14;
    public static final int EVENT_INIT = 0x15;
    public static final int EVENT_OPEN_DKEY = 0x60;
    public static final int EVENT_OPEN_DKEY_FAIL = 0x61;
    public static final int EVENT_OPEN_IKEY = 0x62;
    public static final int EVENT_OPEN_IKEY_FAIL = 0x63;
    public static final int EVENT_ENROLL = 0x86;
    public static final int EVENT_DELETE = 0x88;

    private static final int CMD_LOGON = 0x01;
    private static final int CMD_DIRECT = 0x02;
    private static final int CMD_DOOR_OPEN = 0x03;
    private static final int CMD_DOOR_SETTINGS = 0x04;
    private static final int CMD_REGISTER_DEVICE = 0x05;
    private static final int CMD_EXCHANGE_KEY = 0x06;
    private static final int CMD_CHANGE_MODE = 0x07;
    private static final int CMD_INIT_DEVICE = 0x08;
    private static final int CMD_TIME_SYNC = 0x09;
    private static final int CMD_USER_CARD = 0x0A;
    private static final int CMD_MASTER_CARD = 0x0B;
    private static final int CMD_USER_AUTH = 0x0C;
    private static final int CMD_LOG = 0x0D;
    private static final int CMD_FINGER = 0x0E;
    private static final int CMD_USER_PW_AUTH = 0x0F;
    private static final int CMD_MANAGE_ID = 0x10;
    private static final int CMD_USER_DB = 0x1F;

    private static final int AUTH_ADMIN = 2;
    // Slots of each kind of credential.
    private static final int CAPACITY = 100;
    private static final int LOG_PAGE = 10;
    private static final int USER_RECORD_SIZE = 64;
    private static final int USER_PAGE = 4;
    private static final int PIECE_SIZE = 20;
    private static final byte[] NONE = new byte[0];
    // What a delete-all reports in place of an id.
    private static final int ALL = 10000;
    private static final byte[] NO_ID = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private static final String FW_VERSION = "10400";
    private static final String BLE_VERSION = "100";
    private static final String DUMMY_FW_VERSION = "10200";

    /** One id of the dummy type, with the credentials enrolled under it. */
    private static class User {
        boolean master;
        boolean card;
        byte[] dkey;
    }

    private final String firstName;
    private final String mac;
    private final int type;
    private String bleName;
    private String userPassword;
    private String masterPassword;

    private int mode = 1;
    // auto lock, forced entry, easy lock, buzzer
    private final byte[] doorSettings = {1, 1, 0, 1};
    private boolean userAuth = true;
    private boolean userPwAuth = true;
    private int lfdLevel = 1;
    private long clockOffset;

    private final Set<Integer> masterCards = new LinkedHashSet<>();
    private final Set<Integer> userCards = new LinkedHashSet<>();
    private final Set<Integer> masterFingers = new LinkedHashSet<>();
    private final Set<Integer> userFingers = new LinkedHashSet<>();
    private final Map<Integer, byte[]> dkeys = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<byte[]> incomingUsers = new ArrayList<>();

    private String registeredName;
    private byte[] serverKey;
    private byte[] signKey;

    private final List<byte[]> log = new ArrayList<>();
    private int openCount;
    private int refused = -1;
    private String lastOpenResult;

    // The link; touched on the main looper only, except the request buffer.
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx;
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private int auth;
    private byte[] sessionKey;
    private int logCursor;
    private int userCursor;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    public StandInLock(String bleName, String mac, int type, String userPassword, String masterPassword) {
        this.firstName = bleName;
        this.bleName = bleName;
        this.mac = mac;
        this.type = type;
        this.userPassword = userPassword;
        this.masterPassword = masterPassword;

        service = new BluetoothGattService(VirdiGattAttributes.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(VirdiGattAttributes.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(VirdiGattAttributes.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(VirdiGattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
    }

    // In and out of range

    /** Lets the app connect and offers the advert to the scans running now. */
    public void comeInRange() {
        inRange = true;
        shadowOf(device()).setGattConnectionInterceptor(this);
        advertise();
    }

    /** Refuses new links and drops the open one. */
    public void leaveRange() {
        inRange = false;
        shadowOf(device()).setGattConnectionInterceptor(null);
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /**
     * Hands the current advert (name and service UUID) to every running scan whose filters it
     * matches; true when one took it. A scan started later needs another call.
     */
    public boolean advertise() {
        if (!inRange) {
            return false;
        }
        ScanResult result = scanResult();
        ShadowBluetoothLeScanner scanner = shadowOf(manager().getAdapter().getBluetoothLeScanner());
        boolean delivered = false;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean match = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                match |= filter.matches(result);
            }
            if (match && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                delivered = true;
            }
        }
        return delivered;
    }

    private ScanResult scanResult() {
        byte[] name = bleName.getBytes(StandardCharsets.UTF_8);
        UUID uuid = VirdiGattAttributes.RX_SERVICE_UUID;
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        // flags, complete list of 128-bit service UUIDs (little-endian), complete local name
        record.put(new byte[] {2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return new ScanResult(device(), ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
    }

    private static BluetoothManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    }

    private BluetoothDevice device() {
        return manager().getAdapter().getRemoteDevice(mac);
    }

    // The GATT link

    /** Called inside connectGatt; the connection is reported once connectGatt has returned. */
    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        main.post(() -> {
            if (!inRange) {
                return;
            }
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            gatt = newGatt;
            app = shadow.getGattCallback();
            notifying = false;
            auth = 0;
            sessionKey = null;
            logCursor = 0;
            userCursor = 0;
            incomingUsers.clear();
            synchronized (request) {
                request.reset();
            }
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            shadow.setGattCallback(wire(app));
            shadow.notifyConnection(mac);
        });
    }

    /** Sits between the shadow and the app's callback: reads the writes, forwards everything. */
    private BluetoothGattCallback wire(final BluetoothGattCallback appCallback) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    main.post(() -> {
                        if (g == gatt) {
                            gatt = null;
                            app = null;
                            auth = 0;
                            sessionKey = null;
                        }
                    });
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (VirdiGattAttributes.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    notifying = true;
                }
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && VirdiGattAttributes.RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    received(g, shadowOf(g).getLatestWrittenBytes());
                }
                appCallback.onCharacteristicWrite(g, characteristic, status);
            }
        };
    }

    /** Appends one written chunk; a whole request (header plus extra data) is handled later. */
    private void received(final BluetoothGatt g, byte[] chunk) {
        synchronized (request) {
            request.write(chunk, 0, chunk.length);
            byte[] data = request.toByteArray();
            if (data.length < HeaderPacket16.PACKET_SIZE) {
                return;
            }
            int length = HeaderPacket16.PACKET_SIZE + ((data[12] & 0xFF) | ((data[13] & 0xFF) << 8));
            if (data.length < length) {
                return;
            }
            request.reset();
            final byte[] packet = Arrays.copyOf(data, length);
            main.post(() -> handle(g, packet));
        }
    }

    private void handle(BluetoothGatt g, byte[] packet) {
        if (g != gatt) {
            return;
        }
        HeaderPacket16 header = new HeaderPacket16(packet);
        int command = header.getCommand();
        int sub = header.getParam3()[0] & 0xFF;
        byte[] extra = VirdiBLeDataUtil.getbytes(packet, HeaderPacket16.PACKET_SIZE, packet.length - HeaderPacket16.PACKET_SIZE);
        byte[] reply;
        try {
            reply = answer(command, sub, header, extra);
        } catch (Exception e) {
            reply = packet(command, "13", 0, 0, sub, NONE);
        }
        // Notifications of at most 20 bytes, as they fit one ATT packet.
        BluetoothGattCallback callback = app;
        for (int i = 0; notifying && callback != null && i < reply.length; i += PIECE_SIZE) {
            byte[] piece = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + PIECE_SIZE));
            tx.setValue(piece);
            callback.onCharacteristicChanged(g, tx, piece);
        }
    }

    /**
     * The reply in the app's framing. The app reads the error code bytes in reverse order, so
     * they are written reversed.
     */
    private static byte[] packet(int command, String errorCode, int param1, int param2, int param3, byte[] extra) {
        HeaderPacket16 header = new HeaderPacket16();
        header.setStart(33);
        header.setCommand(command);
        header.setErrorCode(new StringBuilder(errorCode).reverse().toString());
        header.setParam1(param1);
        header.setParam2(param2);
        header.setParam3(new byte[] {(byte) param3, 0, 0, 0});
        header.setExtraDataLen(extra.length);
        header.setHeaderCheckSum(VirdiBLeDataUtil.getCheckSum(header.getBytes()));
        header.setExtraCheckSum(VirdiBLeDataUtil.getCheckSum(extra));
        byte[] out = Arrays.copyOf(header.getBytes(), HeaderPacket16.PACKET_SIZE + extra.length);
        System.arraycopy(extra, 0, out, HeaderPacket16.PACKET_SIZE, extra.length);
        return out;
    }

    private static byte[] done(int command, int sub) {
        return packet(command, "00", 0, 0, sub, NONE);
    }

    private static byte[] failed(int command, int sub) {
        return packet(command, "13", 0, 0, sub, NONE);
    }

    // Requests

    private byte[] answer(int command, int sub, HeaderPacket16 header, byte[] extra) throws Exception {
        if (command == refused) {
            return failed(command, sub);
        }
        switch (command) {
            case CMD_LOGON:
                return logOn(sub, extra);
            case CMD_EXCHANGE_KEY:
                return exchangeKey(sub);
            case CMD_DOOR_OPEN:
                return open(sub, extra);
            case CMD_TIME_SYNC:
                return time(sub, extra);
            default:
                break;
        }
        // Everything else is for a logged-on user.
        if (auth == 0) {
            return packet(command, "14", 0, 0, sub, NONE);
        }
        switch (command) {
            case CMD_DOOR_SETTINGS:
                return settings(sub, extra);
            case CMD_REGISTER_DEVICE:
                return register(extra);
            case CMD_CHANGE_MODE:
                if (sub < 1 || sub > 3) {
                    return failed(command, sub);
                }
                mode = sub;
                log(EVENT_SETTINGS, NO_ID, null);
                return done(command, sub);
            case CMD_INIT_DEVICE:
                return init(sub);
            case CMD_DIRECT:
                return dkey(sub, id(header), extra);
            case CMD_USER_CARD:
                return card(command, sub, id(header), userCards);
            case CMD_MASTER_CARD:
                return card(command, sub, id(header), masterCards);
            case CMD_USER_AUTH:
            case CMD_USER_PW_AUTH:
                return authSetting(command, sub);
            case CMD_FINGER:
                return finger(sub, header);
            case CMD_MANAGE_ID:
                return manage(sub, header, extra);
            case CMD_LOG:
                return logPage(sub);
            case CMD_USER_DB:
                return userDb(sub, header.getParam1(), extra);
            default:
                return failed(command, sub);
        }
    }

    /** An id as four decimal digits, one a byte; in a request header they fill param1 and param2. */
    private static int idAt(byte[] b, int at) {
        return b[at] * 1000 + b[at + 1] * 100 + b[at + 2] * 10 + b[at + 3];
    }

    private static int id(HeaderPacket16 header) {
        return idAt(header.getBytes(), 4);
    }

    private static byte[] digits(int id) {
        return new byte[] {(byte) (id / 1000 % 10), (byte) (id / 100 % 10), (byte) (id / 10 % 10), (byte) (id % 10)};
    }

    private byte[] logOn(int requested, byte[] extra) {
        String password = new String(extra, StandardCharsets.UTF_8);
        boolean right = requested == AUTH_ADMIN ? password.equals(masterPassword) : password.equals(userPassword);
        if (!right) {
            log(EVENT_LOGON_FAIL, NO_ID, null);
            return packet(CMD_LOGON, "10", 0, 0, requested, NONE);
        }
        auth = requested;
        // MAC (6 raw bytes), serial (20), reserved (6)
        byte[] info = new byte[32];
        System.arraycopy(VirdiBLeDataUtil.hexStringToByteArrayForMac(mac), 0, info, 0, 6);
        System.arraycopy(serial(), 0, info, 6, 20);
        return packet(CMD_LOGON, "00", type, mode, requested, info);
    }

    private byte[] serial() {
        StringBuilder serial = new StringBuilder("SN").append(mac.replace(":", ""));
        while (serial.length() < 20) {
            serial.append('0');
        }
        return serial.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Session key: SHA-1 of the app's random byte and this lock's. */
    private byte[] exchangeKey(int appRandom) throws Exception {
        byte[] lockRandom = new byte[1];
        new SecureRandom().nextBytes(lockRandom);
        sessionKey = MessageDigest.getInstance("SHA-1").digest(new byte[] {(byte) appRandom, lockRandom[0]});
        return packet(CMD_EXCHANGE_KEY, "00", 0, 0, lockRandom[0], NONE);
    }

    /**
     * AES decryption as the app encrypts (ECB, PKCS5, the key zero-padded to 32 bytes). Without
     * padding it reads whole blocks cut from a longer output.
     */
    private static byte[] decrypt(byte[] key, byte[] data, boolean padded) throws Exception {
        if (key == null) {
            throw new IllegalStateException("no key");
        }
        Cipher cipher = Cipher.getInstance(padded ? "AES/ECB/PKCS5Padding" : "AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, key.length <= 16 ? 16 : 32), "AES"));
        return cipher.doFinal(data);
    }

    private byte[] open(int sub, byte[] extra) {
        boolean ok = false;
        byte[] uid = NO_ID;
        byte[] key = null;
        try {
            key = decrypt(sessionKey, extra, true);
            if (sub == 0) {
                Integer id = dkeyOwner(key);
                ok = id != null;
                if (ok) {
                    uid = digits(id);
                }
            } else if (sub == 1) {
                ok = mobileKeyValid(key);
            }
        } catch (Exception e) {
            ok = false;
        }
        lastOpenResult = ok ? "00" : "14";
        if (ok) {
            openCount++;
        }
        if (sub == 0) {
            log(ok ? EVENT_OPEN_DKEY : EVENT_OPEN_DKEY_FAIL, uid, ok ? key : null);
        } else {
            log(ok ? EVENT_OPEN_IKEY : EVENT_OPEN_IKEY_FAIL, NO_ID, null);
        }
        return packet(CMD_DOOR_OPEN, lastOpenResult, 0, 0, sub, NONE);
    }

    private Integer dkeyOwner(byte[] key) {
        for (Map.Entry<Integer, byte[]> entry : dkeys.entrySet()) {
            if (Arrays.equals(entry.getValue(), key)) {
                return entry.getKey();
            }
        }
        for (Map.Entry<Integer, User> entry : users.entrySet()) {
            if (Arrays.equals(entry.getValue().dkey, key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The mobile key is the server's record "keyno|email|begin|end" encrypted with the server key
     * given at registration; begin and end are GMT minutes, the end minute included.
     */
    private boolean mobileKeyValid(byte[] mobileKey) throws Exception {
        String[] record = new String(decrypt(serverKey, mobileKey, true), StandardCharsets.UTF_8).split("\\|");
        if (record.length != 4) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String now = format.format(new Date(getClock()));
        return record[2].compareTo(now) <= 0 && now.compareTo(record[3]) <= 0;
    }

    /** Name (6 bytes), server key (16), sign key (16), reserved; encrypted with the session key. */
    private byte[] register(byte[] extra) throws Exception {
        byte[] data = decrypt(sessionKey, extra, true);
        int end = 0;
        while (end < 6 && data[end] != 0) {
            end++;
        }
        String name = new String(data, 0, end, StandardCharsets.UTF_8).trim();
        if (name.isEmpty()) {
            return failed(CMD_REGISTER_DEVICE, 0);
        }
        registeredName = name;
        serverKey = Arrays.copyOfRange(data, 6, 22);
        signKey = Arrays.copyOfRange(data, 22, 38);
        bleName = "YL" + name;
        log(EVENT_REGISTER, NO_ID, null);
        return done(CMD_REGISTER_DEVICE, 0);
    }

    /** Seven bytes: year (big-endian), month, date, hour, minute, second. */
    private byte[] time(int sub, byte[] extra) {
        if (sub == 0x02) {
            Calendar c = calendar();
            int year = c.get(Calendar.YEAR);
            byte[] rtc = {(byte) (year >> 8), (byte) year, (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                    (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
            return packet(CMD_TIME_SYNC, "00", 0, 0, sub, rtc);
        }
        if (sub == 0x01 && extra.length >= 7) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(((extra[0] & 0xFF) << 8) | (extra[1] & 0xFF), extra[2] - 1, extra[3], extra[4], extra[5], extra[6]);
            setClock(c.getTimeInMillis());
            log(EVENT_TIME_SET, NO_ID, null);
            return done(CMD_TIME_SYNC, sub);
        }
        return failed(CMD_TIME_SYNC, sub);
    }

    private byte[] settings(int sub, byte[] extra) {
        switch (sub) {
            case 0x00: {
                // auto lock, forced entry, easy lock, buzzer, fw version (5), BLE version (3), serial (20)
                byte[] config = new byte[32];
                System.arraycopy(doorSettings, 0, config, 0, 4);
                System.arraycopy(FW_VERSION.getBytes(StandardCharsets.US_ASCII), 0, config, 4, 5);
                System.arraycopy(BLE_VERSION.getBytes(StandardCharsets.US_ASCII), 0, config, 9, 3);
                System.arraycopy(serial(), 0, config, 12, 20);
                return packet(CMD_DOOR_SETTINGS, "00", 0, 0, sub, config);
            }
            case 0x10: {
                byte[] config2 = new byte[16];
                System.arraycopy(DUMMY_FW_VERSION.getBytes(StandardCharsets.US_ASCII), 0, config2, 0, 5);
                return packet(CMD_DOOR_SETTINGS, "00", 0, 0, sub, config2);
            }
            case 0x01:
                if (extra.length < 4) {
                    return failed(CMD_DOOR_SETTINGS, sub);
                }
                System.arraycopy(extra, 0, doorSettings, 0, 4);
                log(EVENT_SETTINGS, NO_ID, null);
                return done(CMD_DOOR_SETTINGS, sub);
            case 0x02:
                return packet(CMD_DOOR_SETTINGS, "00", 0, 0, sub, userPassword.getBytes(StandardCharsets.UTF_8));
            case 0x03:
                userPassword = new String(extra, StandardCharsets.UTF_8);
                log(EVENT_SETTINGS, NO_ID, null);
                return done(CMD_DOOR_SETTINGS, sub);
            case 0x04:
            case 0x05:
                // The master password is for the administrator only.
                if (auth != AUTH_ADMIN) {
                    return packet(CMD_DOOR_SETTINGS, "14", 0, 0, sub, NONE);
                }
                if (sub == 0x04) {
                    return packet(CMD_DOOR_SETTINGS, "00", 0, 0, sub, masterPassword.getBytes(StandardCharsets.UTF_8));
                }
                masterPassword = new String(extra, StandardCharsets.UTF_8);
                log(EVENT_SETTINGS, NO_ID, null);
                return done(CMD_DOOR_SETTINGS, sub);
            default:
                return failed(CMD_DOOR_SETTINGS, sub);
        }
    }

    private byte[] authSetting(int command, int sub) {
        boolean on = command == CMD_USER_AUTH ? userAuth : userPwAuth;
        if (sub == 0x01) {
            return packet(command, "00", on ? 2 : 3, 0, sub, NONE);
        }
        if (sub != 0x02 && sub != 0x03) {
            return failed(command, sub);
        }
        if (command == CMD_USER_AUTH) {
            userAuth = sub == 0x02;
        } else {
            userPwAuth = sub == 0x02;
        }
        log(EVENT_SETTINGS, NO_ID, null);
        return done(command, sub);
    }

    /** user (01), master (02), log (03) or all (04). */
    private byte[] init(int sub) {
        if (sub < 1 || sub > 4) {
            return failed(CMD_INIT_DEVICE, sub);
        }
        if (sub == 1 || sub == 4) {
            userCards.clear();
            userFingers.clear();
            dkeys.clear();
            users.values().removeIf(user -> !user.master);
        }
        if (sub == 2 || sub == 4) {
            masterCards.clear();
            masterFingers.clear();
            users.values().removeIf(user -> user.master);
        }
        if (sub == 3 || sub == 4) {
            log.clear();
            logCursor = 0;
        }
        if (sub == 4) {
            registeredName = null;
            serverKey = null;
            signKey = null;
            bleName = firstName;
        }
        log(EVENT_INIT, NO_ID, null);
        return done(CMD_INIT_DEVICE, sub);
    }

    // Cards, fingers and D-keys

    /**
     * Enrols one credential at id, or at the first free id when id is -1; a real lock would wait
     * for the card or finger, this one takes it at once.
     */
    private static int enrol(Set<Integer> ids, int id) {
        if (ids.size() >= CAPACITY) {
            return -1;
        }
        if (id < 0) {
            id = 1;
            while (ids.contains(id)) {
                id++;
            }
        }
        return ids.add(id) ? id : -1;
    }

    /** Deletes id, or the last enrolled one (the one shown to the lock) when id is -1. */
    private static int remove(Set<Integer> ids, int id) {
        if (id < 0) {
            for (int each : ids) {
                id = each;
            }
        }
        return ids.remove(id) ? id : -1;
    }

    /** Logs the change when it was made (id -1: not made); the reply carries both counts. */
    private byte[] counted(int command, int sub, int id, boolean enrolled, int param1, int param2) {
        if (id < 0) {
            return packet(command, "13", param1, param2, sub, NONE);
        }
        log(enrolled ? EVENT_ENROLL : EVENT_DELETE, id == ALL ? NO_ID : digits(id), null);
        return packet(command, "00", param1, param2, sub, NONE);
    }

    private byte[] card(int command, int sub, int id, Set<Integer> cards) {
        int changed;
        boolean enrolled = false;
        switch (sub) {
            case 0x01:
                return packet(command, "00", cards.size(), CAPACITY, sub, NONE);
            case 0x02:
            case 0x05:
                changed = enrol(cards, sub == 0x02 ? -1 : id);
                enrolled = true;
                break;
            case 0x03:
            case 0x06:
                changed = remove(cards, sub == 0x03 ? -1 : id);
                break;
            case 0x04:
                cards.clear();
                changed = ALL;
                break;
            default:
                return failed(command, sub);
        }
        return counted(command, sub, changed, enrolled, cards.size(), CAPACITY);
    }

    private byte[] finger(int sub, HeaderPacket16 header) {
        int id = id(header);
        int changed;
        boolean enrolled = false;
        switch (sub) {
            case 0x01:
                return packet(CMD_FINGER, "00", userFingers.size(), masterFingers.size(), sub, NONE);
            case 0x02:
                return packet(CMD_FINGER, "00", lfdLevel, 0, sub, NONE);
            case 0x04:
                // version 1.05
                return packet(CMD_FINGER, "00", 1, 5, sub, NONE);
            case 0x05:
                lfdLevel = header.getParam1();
                log(EVENT_SETTINGS, NO_ID, null);
                return packet(CMD_FINGER, "00", lfdLevel, 0, sub, NONE);
            case 0x06:
            case 0x0B:
                changed = enrol(masterFingers, sub == 0x06 ? -1 : id);
                enrolled = true;
                break;
            case 0x09:
                changed = enrol(userFingers, id);
                enrolled = true;
                break;
            case 0x07:
                // Deletes the finger shown, of either kind; a user's is taken first.
                changed = remove(userFingers.isEmpty() ? masterFingers : userFingers, -1);
                break;
            case 0x0A:
                changed = remove(userFingers, id);
                break;
            case 0x0C:
                changed = remove(masterFingers, id);
                break;
            case 0x03:
                userFingers.clear();
                masterFingers.clear();
                changed = ALL;
                break;
            case 0x08:
                masterFingers.clear();
                changed = ALL;
                break;
            case 0x0D:
                userFingers.clear();
                changed = ALL;
                break;
            default:
                return failed(CMD_FINGER, sub);
        }
        return counted(CMD_FINGER, sub, changed, enrolled, userFingers.size(), masterFingers.size());
    }

    /** The D-key comes encrypted with the session key; the decrypted key is kept. */
    private byte[] dkey(int sub, int id, byte[] extra) throws Exception {
        int changed = -1;
        boolean enrolled = false;
        switch (sub) {
            case 0x02:
                return packet(CMD_DIRECT, "00", dkeys.size(), CAPACITY, sub, NONE);
            case 0x01:
            case 0x03: {
                byte[] key = decrypt(sessionKey, extra, true);
                enrolled = true;
                if (dkeyOwner(key) == null) {
                    changed = enrol(new LinkedHashSet<>(dkeys.keySet()), sub == 0x01 ? -1 : id);
                    if (changed >= 0) {
                        dkeys.put(changed, key);
                    }
                }
                break;
            }
            case 0x05: {
                Integer owner = dkeyOwner(decrypt(sessionKey, extra, true));
                if (owner != null && dkeys.remove(owner) != null) {
                    changed = owner;
                }
                break;
            }
            case 0x06:
                if (dkeys.remove(id) != null) {
                    changed = id;
                }
                break;
            case 0x04:
                dkeys.clear();
                changed = ALL;
                break;
            default:
                return failed(CMD_DIRECT, sub);
        }
        return counted(CMD_DIRECT, sub, changed, enrolled, dkeys.size(), CAPACITY);
    }

    // Ids of the dummy type

    /**
     * param1 1 master / 2 user; param2 the credential: 0 id, 1 card, 2 D-key, 3 card and D-key.
     * Extra: type, id digits, the first 32 bytes of the encrypted D-key. Errors carry the reason
     * in param3: 1 no such id, 2 no such card, 3 not done, 4 id taken, 6 key taken.
     */
    private byte[] manage(int sub, HeaderPacket16 header, byte[] extra) throws Exception {
        int masters = 0;
        for (User user : users.values()) {
            masters += user.master ? 1 : 0;
        }
        if (sub == 0x01) {
            return packet(CMD_MANAGE_ID, "00", masters, users.size() - masters, sub, NONE);
        }
        boolean master = header.getParam1() == 1;
        int kind = header.getParam2();
        int reason = 3;
        // A D-key needs the session key of an exchange before.
        if ((sub == 0x02 || sub == 0x03) && extra.length >= 37 && (kind < 2 || sessionKey != null)) {
            byte[] key = kind >= 2 ? decrypt(sessionKey, Arrays.copyOfRange(extra, 5, 37), false) : null;
            int id = idAt(extra, 1);
            reason = sub == 0x02 ? addUser(master, kind, id, key) : removeUser(master, kind, id, key);
        }
        if (reason != 0) {
            return packet(CMD_MANAGE_ID, "13", 0, 0, reason, NONE);
        }
        return done(CMD_MANAGE_ID, sub);
    }

    private int addUser(boolean master, int kind, int id, byte[] key) {
        if (kind < 1 || kind > 3) {
            return 3;
        }
        if (users.containsKey(id)) {
            return 4;
        }
        if (key != null && dkeyOwner(key) != null) {
            return 6;
        }
        if (users.size() >= CAPACITY) {
            return 3;
        }
        User user = new User();
        user.master = master;
        user.card = kind != 2;
        user.dkey = key;
        users.put(id, user);
        log(EVENT_ENROLL, digits(id), null);
        return 0;
    }

    private int removeUser(boolean master, int kind, int id, byte[] key) {
        // By id; by card the last card enrolled is the one shown; by D-key the user holding it.
        Integer found = null;
        for (Map.Entry<Integer, User> entry : users.entrySet()) {
            User user = entry.getValue();
            if (user.master == master && (kind == 0 ? entry.getKey() == id : kind == 1 ? user.card : Arrays.equals(user.dkey, key))) {
                found = entry.getKey();
            }
        }
        if (found == null) {
            return kind == 0 ? 1 : kind == 1 ? 2 : 3;
        }
        User user = users.get(found);
        if (kind == 1) {
            user.card = false;
        } else if (kind != 0) {
            user.dkey = null;
        }
        if (kind == 0 || (!user.card && user.dkey == null)) {
            users.remove(found);
        }
        log(EVENT_DELETE, digits(found), null);
        return 0;
    }

    /**
     * param1 1: the lock sends its ids, USER_PAGE records a reply, param3 1 while records come and
     * 2 at the end. param1 2: the app sends one record a request, param3 2 on the last, which
     * replaces the lock's ids. Record (64 bytes): type, id digits, D-key (32), card flag.
     */
    private byte[] userDb(int sub, int direction, byte[] extra) {
        if (direction == 1) {
            List<Integer> ids = new ArrayList<>(users.keySet());
            int count = Math.min(USER_PAGE, ids.size() - userCursor);
            if (count <= 0) {
                userCursor = 0;
                return packet(CMD_USER_DB, "00", 1, 0, 2, NONE);
            }
            byte[] records = new byte[count * USER_RECORD_SIZE];
            for (int i = 0; i < count; i++) {
                int id = ids.get(userCursor + i);
                User user = users.get(id);
                int at = i * USER_RECORD_SIZE;
                records[at] = (byte) (user.master ? 1 : 2);
                System.arraycopy(digits(id), 0, records, at + 1, 4);
                if (user.dkey != null) {
                    System.arraycopy(user.dkey, 0, records, at + 5, 32);
                }
                records[at + 37] = (byte) (user.card ? 1 : 0);
            }
            userCursor += count;
            return packet(CMD_USER_DB, "00", 1, 0, 1, records);
        }
        if (direction != 2 || extra.length != USER_RECORD_SIZE || (extra[0] != 1 && extra[0] != 2)) {
            incomingUsers.clear();
            return packet(CMD_USER_DB, "13", 2, 0, 1, NONE);
        }
        incomingUsers.add(extra);
        if (sub == 0x02) {
            users.clear();
            for (byte[] record : incomingUsers) {
                User user = new User();
                user.master = record[0] == 1;
                byte[] key = Arrays.copyOfRange(record, 5, 37);
                user.dkey = Arrays.equals(key, new byte[32]) ? null : key;
                user.card = record[37] != 0;
                users.put(idAt(record, 1), user);
            }
            incomingUsers.clear();
            log(EVENT_SETTINGS, NO_ID, null);
        }
        return packet(CMD_USER_DB, "00", 2, 0, sub, NONE);
    }

    // Clock and log

    private Calendar calendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getClock());
        return c;
    }

    /**
     * One 32-byte entry: start, year - 2000, month, date, hour, minute, second, event, user id
     * (4 digits), auth data (8), reserved.
     */
    private void log(int event, byte[] uid, byte[] authData) {
        Calendar c = calendar();
        byte[] entry = new byte[32];
        entry[1] = (byte) (c.get(Calendar.YEAR) - 2000);
        entry[2] = (byte) (c.get(Calendar.MONTH) + 1);
        entry[3] = (byte) c.get(Calendar.DAY_OF_MONTH);
        entry[4] = (byte) c.get(Calendar.HOUR_OF_DAY);
        entry[5] = (byte) c.get(Calendar.MINUTE);
        entry[6] = (byte) c.get(Calendar.SECOND);
        entry[7] = (byte) event;
        System.arraycopy(uid, 0, entry, 8, 4);
        if (authData != null) {
            System.arraycopy(authData, 0, entry, 12, Math.min(8, authData.length));
        }
        log.add(entry);
    }

    /** Newest first, LOG_PAGE entries a reply with param3 1; param3 2 when none are left. */
    private byte[] logPage(int sub) {
        if (sub == 0x03) {
            logCursor = 0;
        } else if (sub != 0x01) {
            return failed(CMD_LOG, sub);
        }
        int count = Math.min(LOG_PAGE, log.size() - logCursor);
        if (count <= 0) {
            return packet(CMD_LOG, "00", 0, 0, 2, NONE);
        }
        byte[] page = new byte[count * 32];
        for (int i = 0; i < count; i++) {
            System.arraycopy(log.get(log.size() - 1 - logCursor - i), 0, page, i * 32, 32);
        }
        logCursor += count;
        return packet(CMD_LOG, "00", 0, 0, 1, page);
    }

    // State for tests and the start

    public long getClock() { return System.currentTimeMillis() + clockOffset; }

    public void setClock(long millis) {
        clockOffset = millis - System.currentTimeMillis();
    }

    /** Answers every later request with this command byte with an error, as a lock that cannot do it; -1 for none. */
    public void refuse(int command) { this.refused = command; }

    /** Operation mode the lock starts in: 1 user, 2 master, 3 management. */
    public void setMode(int mode) { this.mode = mode; }

    public String getBleName() { return bleName; }
    public String getUserPassword() { return userPassword; }
    public String getMasterPassword() { return masterPassword; }
    public int getOpenCount() { return openCount; }
    /** "00" when the last open worked, "14" when it was refused, null before any. */
    public String getLastOpenResult() { return lastOpenResult; }
    public String getRegisteredName() { return registeredName; }
    public byte[] getServerKey() { return serverKey; }
    public byte[] getSignKey() { return signKey; }
    /** Entries oldest first, each 32 bytes as GET_LOG sends them; the event is byte 7. */
    public List<byte[]> getLog() { return Collections.unmodifiableList(log); }
    public int getMasterCardCount() { return masterCards.size(); }
    public int getUserCardCount() { return userCards.size(); }
    public int getMasterFingerCount() { return masterFingers.size(); }
    public int getUserFingerCount() { return userFingers.size(); }
    public int getDKeyCount() { return dkeys.size(); }
    /** Ids enrolled on the dummy type. */
    public int getIdCount() { return users.size(); }
}
