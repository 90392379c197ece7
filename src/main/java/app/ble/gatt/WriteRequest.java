package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public class WriteRequest {
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public WriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
        this.characteristic = characteristic;
        this.value = value;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getValue() {
        return value;
    }
}
