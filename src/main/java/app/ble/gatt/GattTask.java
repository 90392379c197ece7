package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import link.BleLink;

/**
 * One queued GATT operation of BleGattManager, with the request it carries, its retry count (at
 * most 2 retries) and its timeout.
 */
public class GattTask {

    public enum GattOp {
        CONNECT, DISCONNECT, DISCOVER_SERVICES, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR, READ_CHARACTERISTIC,
        SET_NOTIFICATION, SET_MTU, INITIALIZE_TXRX, SET_CONNECTION_PRIORITY, READ_REMOTE_RSSI
    }

    private final GattOp op;
    private final BluetoothGatt gatt;
    private BleLink link;
    private ConnectRequest connectRequest;
    private WriteRequest writeRequest;
    private WriteDescriptorRequest writeDescriptorRequest;
    private ReadRequest readRequest;
    private NotifyRequest notifyRequest;
    private MtuRequest mtuRequest;
    private ConnectionPriorityRequest priorityRequest;
    private int retryCount = 0;
    private int timeoutMs = 3000;

    private GattTask(GattOp op, BluetoothGatt gatt) {
        this.op = op;
        this.gatt = gatt;
    }

    public static GattTask connectTask(BluetoothDevice device, int transport) {
        GattTask task = new GattTask(GattOp.CONNECT, null);
        task.connectRequest = new ConnectRequest(device, transport);
        return task;
    }

    public static GattTask closeTask(BluetoothGatt gatt) {
        return new GattTask(GattOp.DISCONNECT, gatt);
    }

    public static GattTask discoverTask(BluetoothGatt gatt) {
        return new GattTask(GattOp.DISCOVER_SERVICES, gatt);
    }

    public static GattTask connectionPriorityTask(BluetoothGatt gatt, int priority) {
        GattTask task = new GattTask(GattOp.SET_CONNECTION_PRIORITY, gatt);
        task.priorityRequest = new ConnectionPriorityRequest(priority);
        return task;
    }

    public static GattTask mtuTask(BluetoothGatt gatt, int mtu) {
        GattTask task = new GattTask(GattOp.SET_MTU, gatt);
        task.mtuRequest = new MtuRequest(mtu);
        return task;
    }

    public static GattTask initTask(BluetoothGatt gatt, BleLink link) {
        GattTask task = new GattTask(GattOp.INITIALIZE_TXRX, gatt);
        task.link = link;
        return task;
    }

    public static GattTask writeTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        GattTask task = new GattTask(GattOp.WRITE_CHARACTERISTIC, gatt);
        task.writeRequest = new WriteRequest(characteristic, value);
        return task;
    }

    public GattOp getOp() {
        return op;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BleLink getLink() {
        return link;
    }

    public ConnectRequest getConnectRequest() {
        return connectRequest;
    }

    public WriteRequest getWriteRequest() {
        return writeRequest;
    }

    public WriteDescriptorRequest getWriteDescriptorRequest() {
        return writeDescriptorRequest;
    }

    public ReadRequest getReadRequest() {
        return readRequest;
    }

    public NotifyRequest getNotifyRequest() {
        return notifyRequest;
    }

    public MtuRequest getMtuRequest() {
        return mtuRequest;
    }

    public ConnectionPriorityRequest getPriorityRequest() {
        return priorityRequest;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetries() {
        return 2;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
