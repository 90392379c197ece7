package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds GattListeners by key and passes each BleGattManager event to all of them. An existing key
 * keeps its first listener.
 */
public class CallbackDispatcher {
    public ConcurrentHashMap<String, GattListener> listeners = new ConcurrentHashMap<>();

    public final void addListener(String key, GattListener listener) {
        listeners.putIfAbsent(key, listener);
    }

    public final void onConnected(BluetoothGatt gatt) {
        for (GattListener l : listeners.values()) l.onGattConnected(gatt);
    }

    public final void onDisconnected(BluetoothGatt gatt) {
        for (GattListener l : listeners.values()) l.onGattDisconnected(gatt);
    }

    public final void onTxRxInitialized(BluetoothGatt gatt) {
        for (GattListener l : listeners.values()) l.onGattTxRxInitialized(gatt);
    }

    public final void onScanStarted() {
        for (GattListener l : listeners.values()) l.onGattWaitingReady();
    }

    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        for (GattListener l : listeners.values()) l.onGattMtuChanged(gatt, mtu, status);
    }

    public final void onError(BluetoothGatt gatt, String operation, int status) {
        for (GattListener l : listeners.values()) l.onGattFailed(gatt, operation, status);
    }

    public final void onConnectable(String bdAddr) {
        for (GattListener l : listeners.values()) l.onGattReadyToReconnect(bdAddr);
    }

    public final void onTaskFailed(BluetoothGatt gatt, String operation, int status) {
        for (GattListener l : listeners.values()) l.onGattTaskTimeout(gatt, operation, status);
    }

    public final void onNotificationSet(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean enabled, int status) {
        for (GattListener l : listeners.values()) l.onGattCharacteristicNotificationEnabled(gatt, ch, enabled, status);
    }

    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        for (GattListener l : listeners.values()) l.onGattServicesDiscovered(gatt, status);
    }

    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        for (GattListener l : listeners.values()) l.onGattCharacteristicChanged(gatt, ch);
    }

    public final void onRemoteRssiRead(BluetoothGatt gatt, int rssi, int status) {
        for (GattListener l : listeners.values()) l.onGattRemoteRssiRead(gatt, rssi, status);
    }
}
