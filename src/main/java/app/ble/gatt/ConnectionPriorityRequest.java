package app.ble.gatt;

/** priority is BluetoothGatt.CONNECTION_PRIORITY_* (0 balanced, 1 high, 2 low power). */
public class ConnectionPriorityRequest {
    private final int priority;

    public ConnectionPriorityRequest(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
