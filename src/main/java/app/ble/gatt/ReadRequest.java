package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public class ReadRequest {
    private final BluetoothGattCharacteristic characteristic;

    public ReadRequest(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
