package headset;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import bluetooth.GattUuids;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the headset: a pair of earbuds bonded to Robolectric's Bluetooth adapter. The agent
 * answers over SPP (ShadowBluetoothSocket's streams) and over BLE (ShadowBluetoothGatt, with the
 * default service, TX and RX of bluetooth.GattUuids); the partner answers what the agent relays.
 * It cuts what the phone writes into frames by their length field, lists each command id in
 * received, and answers each frame with the handler registered for its command id (on(id, handler));
 * ids without a handler go unanswered and are listed in unanswered. Its own handlers are NV reads,
 * writes and reclaims (0x0A00, 0x0A01, 0x0A03), module sets and reads (0x0900, 0x0901), the role
 * (0x0CC4) and the relay (0x0D00, 0x0D01); the answer files add the rest, one handler per id, all
 * from the earbuds' state. full(address) attaches every answer file at once.
 */
public class Headset {

    /** Answers one request frame on an earbud, changing or reading its state; null for no answer. */
    public interface CommandHandler {
        byte[] answer(Earbud bud, byte[] request);
    }

    /** Destination id of the partner, as the answer to 0x0D00 lists it (type 0x05). */
    public static final byte PARTNER_ID = 0x01;

    public final String address;
    public final Earbud agent = new Earbud();
    public final Earbud partner = new Earbud();
    public final Map<Integer, CommandHandler> handlers = new ConcurrentHashMap<>();
    public final List<Integer> unanswered = new CopyOnWriteArrayList<>();
    /** Command ids in the order the earbuds got them, relayed ones too. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PipedOutputStream feeder;
    private final Ble ble;

    public Headset(String address) throws IOException {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(agent.name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        on(0x0A00, (bud, req) -> {
            byte[] data = bud.nvData(u16(req, 6));
            return answer(req, concat(new byte[]{(byte) data.length, (byte) (data.length >> 8)}, data));
        });
        on(0x0A01, (bud, req) -> {
            bud.nv.put(u16(req, 6), Arrays.copyOfRange(req, 8, req.length));
            return ok(req);
        });
        on(0x0A03, (bud, req) -> ok(req));
        // Module sets and reads: module id at 6-7, then the status, then the value.
        on(0x0900, (bud, req) -> {
            bud.modules.put(u16(req, 6), new byte[]{req[8]});
            return answer(req, new byte[]{req[6], req[7], 0});
        });
        on(0x0901, (bud, req) -> answer(req, concat(new byte[]{req[6], req[7], 0}, bud.module(u16(req, 6)))));
        on(0x0CC4, (bud, req) -> answer(req, new byte[]{0, bud.role}));
        on(0x0D00, (bud, req) -> answer(req, new byte[]{0x05, PARTNER_ID}));
        on(0x0D01, (bud, req) -> {
            byte[] inner = handle(partner, Arrays.copyOfRange(req, 8, req.length));
            if (inner == null) return null;
            // Each frame the partner answers (a response, then a notification) comes in a relay frame of its own.
            byte[] relayed = new byte[0];
            for (int at = 0, end; at < inner.length; at = end) {
                end = at + 4 + u16(inner, at + 2);
                relayed = concat(relayed, frame(req[0], 0x5D, 0x0D01, concat(Arrays.copyOfRange(req, 6, 8), Arrays.copyOfRange(inner, at, end))));
            }
            return relayed;
        });
        partner.right = false;
        ble = new Ble(device, agent);
        attachSpp();
    }

    /** A headset with every answer file attached: it answers every command they know. */
    public static Headset full(String address) throws IOException {
        Headset headset = new Headset(address);
        new SettingsAnswers(headset);
        new AncAnswers(headset);
        new PeqAnswers(headset);
        new FotaAnswers(headset);
        new MmiAnswers(headset);
        new VibeAnswers(headset);
        return headset;
    }

    public void on(int commandId, CommandHandler handler) {
        handlers.put(commandId, handler);
    }

    /** A frame: first byte (0x05, or 0x15 encrypted), type, length LE, command id LE, payload. */
    public static byte[] frame(int first, int type, int commandId, byte[] payload) {
        int len = payload.length + 2;
        return concat(new byte[]{(byte) first, (byte) type, (byte) len, (byte) (len >> 8), (byte) commandId, (byte) (commandId >> 8)}, payload);
    }

    /** The 0x5B response to a request, with the request's first byte and command id. */
    public static byte[] answer(byte[] request, byte[] payload) {
        return frame(request[0], 0x5B, u16(request, 4), payload);
    }

    /** The 0x5B response with status 0 only. */
    public static byte[] ok(byte[] request) {
        return answer(request, new byte[]{0});
    }

    /** The little-endian 16-bit value at a frame's offset. */
    public static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public byte[] handle(Earbud bud, byte[] request) {
        int id = u16(request, 4);
        received.add(id);
        CommandHandler handler = handlers.get(id);
        if (handler == null) {
            unanswered.add(id);
            return null;
        }
        return handler.answer(bud, request);
    }

    /** Sends bytes to the phone as they are, over the link that is up. */
    public void send(byte[] bytes) throws IOException {
        if (ble.up()) {
            ble.post(bytes);
        } else {
            feeder.write(bytes);
            feeder.flush();
        }
    }

    /** The headset drops the link that is up, as when it is switched off. */
    public void drop() throws IOException {
        if (ble.up()) {
            ble.drop();
        } else {
            feeder.close();
        }
    }

    /** Drops a link 200 ms later, in a thread of its own, as an earbud rebooting after a commit. */
    public static void dropLater(Closeable link) {
        new Thread(() -> {
            try {
                Thread.sleep(200);
                link.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Readies the socket the phone's next RFCOMM connect gets (Robolectric hands out one shared
     * socket), and reads what the phone writes until it closes its side.
     */
    private void attachSpp() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(GattUuids.SPP_UUID);
        PipedInputStream sink = new PipedInputStream(4096);
        // Flushing wakes the reader at once; an unflushed piped write waits up to a second.
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        feeder = shadowOf(socket).getInputStreamFeeder();
        ble.pending = new byte[0];
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = sink.read(buf)) > 0; ) {
                    ble.received(Arrays.copyOf(buf, n));
                }
                attachSpp();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, "headset-spp");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * An earbud's BLE link at its device: gives every GATT connection the service with TX (write)
     * and RX (notify) and connects it, passes every GATT event on to the phone's callback, and cuts
     * the phone's writes into frames by their length field, answering each with the handlers. The
     * agent's link also takes the SPP bytes and answers over the link that is up.
     */
    class Ble extends BluetoothGattCallback {
        /** Command ids in the order the earbud got them over this link. */
        final List<Integer> received = new CopyOnWriteArrayList<>();
        private final String address;
        private final Earbud bud;
        private byte[] pending = new byte[0];
        private BluetoothGatt gatt;
        private BluetoothGattCallback app;
        private BluetoothGattCharacteristic rx;

        Ble(BluetoothDevice device, Earbud bud) {
            this.address = device.getAddress();
            this.bud = bud;
            shadowOf(device).setGattConnectionInterceptor(newGatt -> {
                BluetoothGattService service = new BluetoothGattService(GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(GattUuids.TX_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                rx = new BluetoothGattCharacteristic(GattUuids.RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                rx.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(tx);
                service.addCharacteristic(rx);
                ShadowBluetoothGatt shadow = shadowOf(newGatt);
                shadow.addDiscoverableService(service);
                shadow.allowCharacteristicNotification(rx);
                gatt = newGatt;
                pending = new byte[0];
                app = shadow.getGattCallback();
                shadow.setGattCallback(this);
                main.post(() -> shadow.notifyConnection(address));
            });
        }

        boolean up() {
            return gatt != null && shadowOf(gatt).isConnected();
        }

        /** Notifies the bytes on RX. */
        void post(byte[] bytes) {
            main.post(() -> {
                rx.setValue(bytes);
                app.onCharacteristicChanged(gatt, rx);
            });
        }

        void drop() {
            shadowOf(gatt).notifyDisconnection(address);
        }

        private synchronized void received(byte[] bytes) throws IOException {
            pending = concat(pending, bytes);
            while (pending.length >= 4 && pending.length >= 4 + u16(pending, 2)) {
                byte[] request = Arrays.copyOf(pending, 4 + u16(pending, 2));
                pending = Arrays.copyOfRange(pending, request.length, pending.length);
                received.add(u16(request, 4));
                byte[] answer = handle(bud, request);
                if (answer != null && this == ble) {
                    send(answer);
                } else if (answer != null) {
                    post(answer);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            try {
                received(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
