package headset;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import bluetooth.GattUuids;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The headset stand-in as LE-audio earbuds (app.fota.FotaManager2): each earbud has a BLE link of
 * its own. The partner answers at its own address over its own ShadowBluetoothGatt (service, TX
 * and RX of bluetooth.GattUuids), with the headset's handlers on Headset.partner; the ids it got
 * are in received. Both earbuds are the connected devices of the LE Audio profile proxy, which
 * Robolectric lacks: a test that uses this names the shadow LeAudio in its @Config. The commit of
 * both earbuds (0x1C11) drops the partner's link too. Attach it after FotaAnswers.
 */
public class LeaFotaAnswers {
    /** Command ids in the order the partner got them over its own link. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    private final Headset headset;
    private final Handler main = new Handler(Looper.getMainLooper());
    private byte[] pending = new byte[0];
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    /** BluetoothLeAudio of the phone: the connected devices are the ones set. */
    @Implements(BluetoothLeAudio.class)
    public static class LeAudio {
        public List<BluetoothDevice> connected = List.of();

        @Implementation
        protected List<BluetoothDevice> getConnectedDevices() {
            return connected;
        }
    }

    public LeaFotaAnswers(Headset headset, String partnerAddress) {
        this.headset = headset;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(partnerAddress);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(headset.device, device));
        BluetoothLeAudio leAudio = Shadow.newInstanceOf(BluetoothLeAudio.class);
        ((LeAudio) Shadow.extract(leAudio)).connected = List.of(headset.device, device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.LE_AUDIO, leAudio);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            BluetoothGattService service = new BluetoothGattService(GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(GattUuids.RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            rx.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.TX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(rx);
            gatt = newGatt;
            pending = new byte[0];
            app = shadow.getGattCallback();
            shadow.setGattCallback(new Tap());
            main.post(() -> shadow.notifyConnection(partnerAddress));
        });
        Headset.CommandHandler commit = headset.handlers.get(0x1C11);
        headset.on(0x1C11, (bud, req) -> {
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    shadowOf(gatt).notifyDisconnection(partnerAddress);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            return commit.answer(bud, req);
        });
    }

    /** Cuts the partner's writes into frames and answers each with the headset's handler. */
    private synchronized void received(byte[] bytes) {
        pending = Headset.concat(pending, bytes);
        while (pending.length >= 4 && pending.length >= 4 + Headset.u16(pending, 2)) {
            byte[] request = Arrays.copyOf(pending, 4 + Headset.u16(pending, 2));
            pending = Arrays.copyOfRange(pending, request.length, pending.length);
            received.add(Headset.u16(request, 4));
            byte[] answer = headset.handle(headset.partner, request);
            if (answer != null) {
                main.post(() -> {
                    rx.setValue(answer);
                    app.onCharacteristicChanged(gatt, rx);
                });
            }
        }
    }

    /** Passes every GATT event on to the phone's callback, and takes the phone's writes. */
    private class Tap extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            received(value);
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
    }
}
