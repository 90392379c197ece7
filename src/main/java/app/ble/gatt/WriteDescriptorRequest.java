package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class WriteDescriptorRequest {
    private final BluetoothGattCharacteristic characteristic;
    private final UUID descriptorUuid;
    private final byte[] value;

    public WriteDescriptorRequest(BluetoothGattCharacteristic characteristic, UUID descriptorUuid, byte[] value) {
        this.characteristic = characteristic;
        this.descriptorUuid = descriptorUuid;
        this.value = value;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    public byte[] getValue() {
        return value;
    }
}
