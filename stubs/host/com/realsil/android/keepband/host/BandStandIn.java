/*
 * Plays a wristband over Robolectric's Bluetooth shadows so the app can scan for it, connect and
 * exchange packets. install replaces any earlier instance, grants the Bluetooth permissions and
 * feature, and starts an advertising loop on the main looper. Every connectGatt on its device gets
 * a Link that wraps the app's callback, so writes to fec7 pass through receive and handle, which
 * update the band's fields and queue answers. All notifications leave in order on one daemon radio
 * thread, and flush waits for that queue to drain. Synchronized setters and getters let tests
 * change and read the band's state from other threads.
 */
package com.realsil.android.keepband.host;

// Stands in for the wristband: a BLE peripheral in range of the phone, seen through Robolectric's
// Bluetooth shadows. It advertises to the LE scans the app starts, accepts connectGatt, offers the
// data service (fee7: write fec7, notify fec8), Generic Access, Battery, Immediate Alert and the
// OTA service of the rcc OTA tool, and answers each packet the app writes as README.md ("The band protocol")
// lays out, from its own state (steps, sleep, alarm, settings, goal, balance, received data).

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BandStandIn {
    public static final String ADDRESS = "C0:1B:A0:D0:00:01";
    public static final String NAME = "AIDONG_0001";
    public static final int RSSI = -55;
    public static final int MAX_MTU = 185;
    public static final long ADVERTISING_INTERVAL_MS = 500;

    public static final UUID DATA_SERVICE = uuid16("fee7");
    public static final UUID WRITE_CHAR = uuid16("fec7");
    public static final UUID NOTIFY_CHAR = uuid16("fec8");
    public static final UUID CCCD = uuid16("2902");
    public static final UUID GAP_SERVICE = uuid16("1800");
    public static final UUID NAME_CHAR = uuid16("2a00");
    public static final UUID BATTERY_SERVICE = uuid16("180f");
    public static final UUID BATTERY_CHAR = uuid16("2a19");
    public static final UUID ALERT_SERVICE = uuid16("1802");
    public static final UUID ALERT_CHAR = uuid16("2a06");
    public static final UUID OTA_SERVICE = UUID.fromString("a5ee0001-1c5f-4d3e-9b8a-5c3d2e1f0a01");
    public static final UUID OTA_CHAR = UUID.fromString("a5ee0002-1c5f-4d3e-9b8a-5c3d2e1f0a01");

    private static BandStandIn current;

    // the radio
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "band");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertising = this::advertiseAndRepeat;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private volatile boolean inRange = true;
    private volatile boolean dropping;
    private ScheduledFuture<?> ecgStream;

    // the band's own state
    private final int[] steps = {4321, 8765, 10234, 6543, 12001, 3456, 7890};
    private final int[][] sleep = {{150, 460, 2}, {120, 420, 3}, {180, 500, 1}, {90, 380, 4}, {160, 470, 2}, {140, 440, 2}, {170, 490, 1}};
    private int bandType = 5;
    private int functions = 0x0D;
    private final int[] softVersion = {1, 7};
    private final int[] customVersion = {0, 3};
    private int battery = 87;
    private int heartRate = 72, pressure = 3, bloodHigh = 118, bloodLow = 76, oxygen = 98, fatigue = 2;
    private Integer temperatureTenths;
    private int hrInterval = 10, hrOn = 1, hrAlarmOn = 0, hrUp = 120, hrDown = 50;
    private int light = 1, screenLock = 0, alarmHour = 7, alarmMinute = 30, alarmOption = 0;
    private int goal = 8000;
    private int[] clock;
    private int language = -1;
    private boolean android, bound, camera, antiLost, longSit;
    private int longSitMinutes;
    private int alertLevel, vibrations;
    private String incomingCall;
    private int callEnds, callsPlaced;
    private int[] weather;
    private final List<Integer> notices = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int messageApp, messageChunksLeft;
    private ByteArrayOutputStream contacts = new ByteArrayOutputStream();
    private byte[] contactsDone;
    private int contactChunks;
    private ByteArrayOutputStream picture = new ByteArrayOutputStream();
    private byte[] pictureDone;
    private int pictureChunks;
    private long balanceCents;
    private int resets;
    private final ByteArrayOutputStream ota = new ByteArrayOutputStream();
    private int otaPackets = -1;
    private boolean otaComplete;
    private final List<byte[]> received = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();

    private BandStandIn(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        Parcel deviceClass = Parcel.obtain();
        deviceClass.writeInt(BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        deviceClass.setDataPosition(0);
        shadowDevice.setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(deviceClass));
        deviceClass.recycle();
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);                      // flags: LE general discoverable
        adv.write(name.length + 1);
        adv.write(0x09);                                                  // complete local name
        adv.write(name, 0, name.length);
        adv.write(new byte[]{3, 0x03, (byte) 0xE7, (byte) 0xFE}, 0, 4);  // 16-bit service UUID FEE7
        scanRecord = adv.toByteArray();
    }

    /** Puts a band in range of the phone (Bluetooth on); replaces the band of an earlier install. */
    public static synchronized BandStandIn install(Context context) {
        uninstall();
        // The phone's user has let the app use Bluetooth.
        Shadows.shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The phone has Bluetooth LE.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        current = new BandStandIn(context);
        current.main.post(current.advertising);
        return current;
    }

    /** Takes the band away: stops advertising and its radio thread. */
    public static synchronized void uninstall() {
        if (current != null) {
            current.main.removeCallbacks(current.advertising);
            current.radio.shutdownNow();
            current = null;
        }
    }

    public static BandStandIn get() {
        return current;
    }

    public BluetoothDevice device() {
        return device;
    }

    // ---- radio ----

    private void advertiseAndRepeat() {
        if (current != this) {
            return;
        }
        advertise();
        main.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
    }

    /** One advertisement, delivered to every LE scan running now (the band does this every 500 ms on the main looper). */
    public void advertise() {
        if (!inRange) {
            return;
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            cb.onLeScan(device, RSSI, scanRecord.clone());
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
            for (ScanCallback cb : shadowScanner.getScanCallbacks()) {
                cb.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), RSSI, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    /** Moves the band out of range (open links drop, no advertising) or back (pending connections complete). */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        for (Link link : links) {
            ShadowBluetoothGatt shadow = Shadow.extract(link.gatt);
            if (!inRange && link.connected) {
                link.waiting = true;
                radio(() -> {
                    dropping = true;
                    shadow.notifyDisconnection(ADDRESS);
                    dropping = false;
                });
            } else if (inRange && link.waiting && !shadow.isClosed()) {
                link.waiting = false;
                radio(() -> shadow.notifyConnection(ADDRESS));
            }
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.setRssi(RSSI);
        BluetoothGattService data = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.notify = new BluetoothGattCharacteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        link.notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                | BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addCharacteristic(link.notify);
        BluetoothGattService gap = new BluetoothGattService(GAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(NAME_CHAR, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        name.setValue(NAME.getBytes(StandardCharsets.UTF_8));
        gap.addCharacteristic(name);
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        link.battery = new BluetoothGattCharacteristic(BATTERY_CHAR, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        link.battery.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(link.battery);
        BluetoothGattService alert = new BluetoothGattService(ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alert.addCharacteristic(new BluetoothGattCharacteristic(ALERT_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService otaService = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaService.addCharacteristic(new BluetoothGattCharacteristic(OTA_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (BluetoothGattService s : new BluetoothGattService[]{data, gap, batteryService, alert, otaService}) {
            shadow.addDiscoverableService(s);
        }
        shadow.allowCharacteristicNotification(link.notify);
        links.add(link);
        if (inRange) {
            radio(() -> shadow.notifyConnection(ADDRESS));
        } else {
            link.waiting = true;
        }
    }

    private void radio(Runnable task) {
        radio.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                errors.add(t);
                t.printStackTrace();
            }
        });
    }

    /** Waits until the band has delivered everything it has queued so far (it answers on its own thread, as a radio does). */
    public void flush() {
        try {
            radio.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends an unsolicited packet to the phone: [24] or [08] find phone, [23, 01] reject the call, [2A, len, number] call a contact, [06] camera shutter. */
    public void push(byte[] packet) {
        radio(() -> notifyPhone(packet));
    }

    private void notifyPhone(byte[] packet) {
        synchronized (this) {
            sent.add(packet.clone());
        }
        for (Link link : links) {
            ShadowBluetoothGatt shadow = Shadow.extract(link.gatt);
            if (link.notifying && link.connected && !shadow.isClosed()) {
                link.notify.setValue(packet.clone());
                link.app.onCharacteristicChanged(link.gatt, link.notify, packet.clone());
            }
        }
    }

    /** One GATT client link: wraps the app's callback to see what the phone writes, reads and enables. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic notify, battery;
        volatile boolean connected, notifying, waiting;
        volatile int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !inRange) {
                waiting = true; // gatt.connect() out of range: it completes when the band is back
                return;
            }
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                notifying = false;
                mtu = 23;
                if (!isConnected()) {
                    synchronized (BandStandIn.this) {
                        stopEcg();
                    }
                }
            }
            // a link lost out of range reports a supervision timeout (8)
            app.onConnectionStateChange(g, dropping ? 8 : status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && NOTIFY_CHAR.equals(d.getCharacteristic().getUuid())) {
                byte[] v = d.getValue();
                notifying = v != null && v.length > 0 && (v[0] & 0x03) != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            int answer = status;
            if (WRITE_CHAR.equals(c.getUuid())) {
                receive(v);
            } else if (ALERT_CHAR.equals(c.getUuid())) {
                synchronized (BandStandIn.this) {
                    alertLevel = v.length > 0 ? v[0] : 0;
                }
            } else if (OTA_CHAR.equals(c.getUuid())) {
                answer = ota(v) ? status : BluetoothGatt.GATT_FAILURE;
            }
            app.onCharacteristicWrite(g, c, answer);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, MAX_MTU);
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }
    }

    // ---- the protocol (phone -> band), see README.md, "The band protocol" ----

    private synchronized void receive(byte[] p) {
        received.add(p);
        try {
            handle(p, p.length);
        } catch (IndexOutOfBoundsException e) {
            errors.add(e); // a packet shorter than its command: the band ignores it
        }
    }

    private void handle(byte[] p, int n) {
        if (n == 0) {
            return;
        }
        switch (p[0] & 0xff) {
            case 0x01:
                if (n >= 2 && p[1] >= 0 && p[1] < 7) {
                    int d = p[1], s = Math.min(steps[d], 0xffff);
                    answer(1, d, s >> 8, s, sleep[d][0] / 60, sleep[d][0] % 60, sleep[d][1] / 60, sleep[d][1] % 60, sleep[d][2]);
                }
                break;
            case 0x02:
                clock = new int[]{2000 + (p[1] & 0xff), p[2], p[3], p[4], p[5], p[6]};
                if (n >= 8) {
                    language = p[7];
                    bound = true; // the login sequence binds the band to this phone
                }
                answer(2);
                break;
            case 0x03:
                alarmHour = p[1];
                alarmMinute = p[2];
                alarmOption = p[3] & 0xff;
                answer(3);
                break;
            case 0x04:
                notices.add(p[1] & 0xff);
                break;
            case 0x05:
                StringBuilder number = new StringBuilder();
                for (int i = 1; i < n; i++) {
                    number.append((char) ('0' + p[i]));
                }
                incomingCall = number.toString();
                break;
            case 0x06:
                camera = p[1] == 1;
                break;
            case 0x07:
                antiLost = p[1] == 1;
                break;
            case 0x09:
                reset();
                answer(9);
                break;
            case 0x0C:
                answer(0x0C, bandType);
                break;
            case 0x0D:
                vibrations++;
                break;
            case 0x0E:
                android = true;
                break;
            case 0x0F:
                if (n >= 6) {
                    hrInterval = p[1] & 0xff;
                    hrOn = p[2] & 0xff;
                    hrAlarmOn = p[3] & 0xff;
                    hrUp = p[4] & 0xff;
                    hrDown = p[5] & 0xff;
                } else if (n == 2 && p[1] == 1) {
                    measure();
                }
                break;
            case 0x11:
                messageApp = p[1];
                message = new ByteArrayOutputStream();
                // fall through: the first chunk carries text too
            case 0x14:
                message.write(p, 3, n - 3);
                if (p[2] == 1) {
                    messages.add(messageApp + ":" + new String(message.toByteArray(), Charset.forName("GB2312")));
                }
                break;
            case 0x13:
                if (n == 2) {
                    ecg(p[1] == 1);
                } else {
                    message.write(p, 3, n - 3);
                    if (p[2] == 1) {
                        messages.add(messageApp + ":" + new String(message.toByteArray(), Charset.forName("GB2312")));
                    }
                }
                break;
            case 0x12:
                bound = false;
                break;
            case 0x15:
                weather = new int[]{p[1], p[3] == 1 ? p[2] & 0xff : -(p[2] & 0xff)};
                break;
            case 0x16:
                answer(0x16, softVersion[0], softVersion[1]);
                break;
            case 0x17:
                answer(0x17, customVersion[0], customVersion[1]);
                break;
            case 0x18:
                callEnds++;
                incomingCall = null;
                break;
            case 0x19:
                longSit = p[1] == 1;
                longSitMinutes = (p[2] & 0xff) * 60 + (p[3] & 0xff);
                answer(0x19, p[1]);
                break;
            case 0x1E:
                light = p[1];
                break;
            case 0x1F:
                screenLock = p[1] & 0xff;
                break;
            case 0x21:
                if (messageChunksLeft == 0) {
                    messageApp = p[1];
                    messageChunksLeft = p[2] & 0xff;
                    message = new ByteArrayOutputStream();
                    message.write(p, 3, n - 3);
                } else {
                    message.write(p, 1, n - 1);
                }
                if (--messageChunksLeft <= 0) {
                    messageChunksLeft = 0;
                    messages.add(messageApp + ":" + new String(message.toByteArray(), StandardCharsets.UTF_8));
                }
                break;
            case 0x22:
                answer(0x22, hrInterval, hrOn, hrAlarmOn, hrUp, hrDown, light, screenLock, alarmHour, alarmMinute, alarmOption);
                break;
            case 0x25:
                goal = (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
                break;
            case 0x27:
                if (p[1] == 1) {
                    contacts = new ByteArrayOutputStream();
                    contactChunks = 0;
                } else {
                    contactsDone = contacts.toByteArray();
                }
                break;
            case 0x28:
                answer(0x28, functions);
                break;
            case 0x29:
                contacts.write(p, 1, n - 1);
                contactChunks++;
                answer(0x29);
                break;
            case 0x2A:
                callsPlaced++;
                break;
            case 0x2C:
                if (p[1] == 1) {
                    picture = new ByteArrayOutputStream();
                    pictureChunks = 0;
                } else {
                    pictureDone = picture.toByteArray();
                }
                break;
            case 0x2D:
                picture.write(p, 1, n - 1);
                pictureChunks++;
                answer(0x2D);
                break;
            case 0xA0:
                balanceCents += fromBcd(p);
                answer(0xA0);
                break;
            case 0xA1:
                byte[] bcd = toBcd(balanceCents);
                answer(0xA1, bcd[0], bcd[1], bcd[2], bcd[3], bcd[4], bcd[5]);
                break;
            default:
                break;
        }
    }

    private void answer(int... bytes) {
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        radio(() -> notifyPhone(packet));
    }

    // one heart-beat measurement, in the form the band type gives
    private void measure() {
        switch (bandType) {
            case 3:
            case 4:
                answer(0x0F, heartRate);
                break;
            case 1:
                answer(0x10, heartRate, pressure);
                break;
            case 5:
            case 6:
                answer(0x10, heartRate, bloodHigh, bloodLow, oxygen, fatigue);
                break;
            default:
                return; // 2 and 7 have no heart-rate sensor
        }
        if (temperatureTenths != null) {
            int t = temperatureTenths;
            answer(0x2B, t, t >> 8, t >> 16, t >> 24, 0, 0, 0, 0, 0);
        }
    }

    // ECG: [26, 01] then one packet of 9 big-endian samples every 45 ms (200 Hz), a beat at the band's heart rate
    private void ecg(boolean start) {
        if (stopEcg()) {
            answer(0x26, 0);
        }
        if (start) {
            answer(0x26, 1);
            final int[] t = {0};
            ecgStream = radio.scheduleAtFixedRate(() -> {
                byte[] packet = new byte[20];
                packet[0] = 0x13;
                packet[1] = 9; // the count of samples
                int beat;
                synchronized (this) {
                    beat = 200 * 60 / Math.max(heartRate, 1);
                }
                for (int i = 0; i < 9; i++, t[0]++) {
                    int phase = t[0] % beat;
                    int v = phase == 0 ? 900 : phase == 1 ? -300 : phase < beat / 3 ? 40 : 0;
                    packet[2 + 2 * i] = (byte) (v >> 8);
                    packet[3 + 2 * i] = (byte) v;
                }
                try {
                    notifyPhone(packet);
                } catch (Throwable e) {
                    errors.add(e);
                }
            }, 45, 45, TimeUnit.MILLISECONDS);
        }
    }

    private boolean stopEcg() {
        if (ecgStream == null) {
            return false;
        }
        ecgStream.cancel(false);
        ecgStream = null;
        return true;
    }

    private void reset() {
        Arrays.fill(steps, 0);
        for (int[] s : sleep) {
            Arrays.fill(s, 0);
        }
        goal = 8000;
        alarmHour = alarmMinute = alarmOption = 0;
        balanceCents = 0;
        bound = false;
        resets++;
    }

    // OTA: [i lo, i hi, 16 bytes] data packets in order, then [FF, FF, n lo, n hi]; a packet out of order is refused
    private synchronized boolean ota(byte[] p) {
        received.add(p);
        if (p.length < 2) {
            return false;
        }
        int index = (p[0] & 0xff) | (p[1] & 0xff) << 8;
        if (index == 0xFFFF) {
            otaComplete = p.length == 4 && ((p[2] & 0xff) | (p[3] & 0xff) << 8) == Math.max(otaPackets, 0);
            return otaComplete;
        }
        if (index == 0) {
            ota.reset();
            otaPackets = 0;
            otaComplete = false;
        }
        if (index != otaPackets) {
            return false;
        }
        ota.write(p, 2, p.length - 2);
        otaPackets++;
        return true;
    }

    private static long fromBcd(byte[] p) {
        long v = 0;
        for (int i = 1; i <= 6 && i < p.length; i++) {
            v = v * 100 + ((p[i] >> 4) & 0x0f) * 10 + (p[i] & 0x0f);
        }
        return v;
    }

    private static byte[] toBcd(long cents) {
        byte[] b = new byte[6];
        for (int i = 5; i >= 0; i--) {
            int two = (int) (cents % 100);
            b[i] = (byte) ((two / 10) << 4 | two % 10);
            cents /= 100;
        }
        return b;
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    // ---- state for tests ----

    public synchronized void setSteps(int daysAgo, int count) {
        steps[daysAgo] = count;
    }

    public synchronized void setSleep(int daysAgo, int deepMinutes, int totalMinutes, int wakeups) {
        sleep[daysAgo] = new int[]{deepMinutes, totalMinutes, wakeups};
    }

    /** Band type as the 0C answer gives it (1..7). */
    public synchronized void setBandType(int type) {
        bandType = type;
    }

    /** Firmware version as the 16 answer gives it, e.g. 4, 0 for 4.0. */
    public synchronized void setSoftVersion(int major, int minor) {
        softVersion[0] = major;
        softVersion[1] = minor;
    }

    /** Function flags as the 28 answer gives them: bit0 call-contact, bit2 ECG, bit3 switch screen. */
    public synchronized void setFunctions(int flags) {
        functions = flags;
    }

    public synchronized void setBattery(int level) {
        battery = level;
        for (Link link : links) {
            link.battery.setValue(new byte[]{(byte) level});
        }
    }

    public synchronized void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    public synchronized void setBlood(int high, int low, int spo2, int fatigueLevel) {
        bloodHigh = high;
        bloodLow = low;
        oxygen = spo2;
        fatigue = fatigueLevel;
    }

    /** Body temperature in tenths of a degree sent after each measurement; null sends none. */
    public synchronized void setTemperature(Integer tenths) {
        temperatureTenths = tenths;
    }

    public synchronized void setBalanceCents(long cents) {
        balanceCents = cents;
    }

    public boolean isConnected() {
        for (Link link : links) {
            if (link.connected) {
                return true;
            }
        }
        return false;
    }

    /** True once the phone enabled notifications (CCCD of fec8) on a connected link. */
    public boolean isNotifying() {
        for (Link link : links) {
            if (link.notifying) {
                return true;
            }
        }
        return false;
    }

    public int mtu() {
        int mtu = 23;
        for (Link link : links) {
            mtu = Math.max(mtu, link.mtu);
        }
        return mtu;
    }

    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public synchronized byte[] lastReceived() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** Packets the band sent to the phone (answers, pushes, ECG), in order. */
    public synchronized List<byte[]> sent() {
        return new ArrayList<>(sent);
    }

    public synchronized int steps(int daysAgo) {
        return steps[daysAgo];
    }

    /** The alarm as set: {hour, minute, ALARM_DATE_* flags}. */
    public synchronized int[] alarm() {
        return new int[]{alarmHour, alarmMinute, alarmOption};
    }

    /** Heart-rate settings: {interval, on, alarm on, upper, lower}. */
    public synchronized int[] heartRateSettings() {
        return new int[]{hrInterval, hrOn, hrAlarmOn, hrUp, hrDown};
    }

    public synchronized int goal() {
        return goal;
    }

    /** The band clock as last set {year, month, day, hour, minute, second}, or null. */
    public synchronized int[] clock() {
        return clock == null ? null : clock.clone();
    }

    public synchronized int language() {
        return language;
    }

    public synchronized boolean isAndroidSet() {
        return android;
    }

    public synchronized boolean isBound() {
        return bound;
    }

    public synchronized boolean isCameraOn() {
        return camera;
    }

    public synchronized boolean isAntiLostOn() {
        return antiLost;
    }

    public synchronized boolean isLongSitOn() {
        return longSit;
    }

    public synchronized int longSitMinutes() {
        return longSitMinutes;
    }

    public synchronized int lightOption() {
        return light;
    }

    public synchronized int screenLock() {
        return screenLock;
    }

    /** Immediate Alert level last written to 2a06 (2 high, 0 none). */
    public synchronized int alertLevel() {
        return alertLevel;
    }

    /** Times the band vibrated on a find-band command (0D). */
    public synchronized int vibrations() {
        return vibrations;
    }

    /** The incoming call number shown (05), null after call end (18). */
    public synchronized String incomingCall() {
        return incomingCall;
    }

    public synchronized int callEnds() {
        return callEnds;
    }

    /** Times the phone reported a call placed for the band (2A 01). */
    public synchronized int callsPlaced() {
        return callsPlaced;
    }

    /** The weather as shown: {type 1..6, temperature}, or null. */
    public synchronized int[] weather() {
        return weather == null ? null : weather.clone();
    }

    /** Notification types received (04): DataSend.NotificationType ordinals. */
    public synchronized List<Integer> notices() {
        return new ArrayList<>(notices);
    }

    /** Complete messages received, each "app:text". */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    /** Contacts data of the last finished transfer (27 01 .. 29 .. 27 00), or null. */
    public synchronized byte[] contacts() {
        return contactsDone;
    }

    public synchronized int contactChunks() {
        return contactChunks;
    }

    /** RGB565 picture of the last finished transfer (2C 01 .. 2D .. 2C 00), or null. */
    public synchronized byte[] picture() {
        return pictureDone;
    }

    public synchronized int pictureChunks() {
        return pictureChunks;
    }

    public synchronized long balanceCents() {
        return balanceCents;
    }

    public synchronized int resets() {
        return resets;
    }

    /** OTA data packets accepted so far (-1 before any). */
    public synchronized int otaPackets() {
        return otaPackets;
    }

    public synchronized boolean isOtaComplete() {
        return otaComplete;
    }

    public synchronized byte[] otaImage() {
        return ota.toByteArray();
    }

    /** Exceptions thrown by the app's callbacks on the band's thread, and packets too short for their command (ignored). */
    public List<Throwable> errors() {
        return new ArrayList<>(errors);
    }
}
