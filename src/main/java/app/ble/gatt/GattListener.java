package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of BleGattManager, as CallbackDispatcher passes them on.
 */
public interface GattListener {
    void onGattConnected(BluetoothGatt gatt);

    void onGattDisconnected(BluetoothGatt gatt);

    void onGattTxRxInitialized(BluetoothGatt gatt);

    /** LE scanning for the device has started. */
    void onGattWaitingReady();

    void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onGattFailed(BluetoothGatt gatt, String operation, int status);

    /** The device was seen again and can be connected. */
    void onGattReadyToReconnect(String bdAddr);

    void onGattRemoteRssiRead(BluetoothGatt gatt, int rssi, int status);

    void onGattTaskTimeout(BluetoothGatt gatt, String operation, int status);

    void onGattCharacteristicNotificationEnabled(BluetoothGatt gatt, BluetoothGattCharacteristic charateristic, boolean charaNotifEnable, int result);

    void onGattServicesDiscovered(BluetoothGatt gatt, int status);

    void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
