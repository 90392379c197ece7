package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class NotifyRequest {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final boolean enabled;

    public NotifyRequest(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.enabled = enabled;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
