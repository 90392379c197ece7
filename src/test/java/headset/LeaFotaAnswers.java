package headset;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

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
    public final List<Integer> received;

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
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(partnerAddress);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(headset.device, device));
        BluetoothLeAudio leAudio = Shadow.newInstanceOf(BluetoothLeAudio.class);
        ((LeAudio) Shadow.extract(leAudio)).connected = List.of(headset.device, device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.LE_AUDIO, leAudio);
        Headset.Ble link = headset.new Ble(device, headset.partner);
        received = link.received;
        Headset.CommandHandler commit = headset.handlers.get(0x1C11);
        headset.on(0x1C11, (bud, req) -> {
            Headset.dropLater(link::drop);
            return commit.answer(bud, req);
        });
    }
}
