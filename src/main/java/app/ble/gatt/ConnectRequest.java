package app.ble.gatt;

import android.bluetooth.BluetoothDevice;

/** What a CONNECT task connects to; transport is BluetoothDevice.TRANSPORT_* (2 = LE). */
public class ConnectRequest {
    private final BluetoothDevice device;
    private final int transport;

    public ConnectRequest(BluetoothDevice device, int transport) {
        this.device = device;
        this.transport = transport;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getTransport() {
        return transport;
    }
}
