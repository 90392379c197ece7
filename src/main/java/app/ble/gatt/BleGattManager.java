/*
 * Manages a single Bluetooth LE GATT connection to the device whose address is held by the link
 * passed to open, and runs every GATT operation through a queue so that only one request is in
 * flight at a time. Public calls such as open, init, write and close wrap their work in GattTask
 * objects and enqueue them. runNextTask takes the next task, execTask arms that task's timeout and
 * starts the platform call, and the matching gattCallback method posts runNextTask to the main
 * thread once the stack reports completion. A failed step is retried through retryTask up to the
 * task's limit; after that it is reported to the CallbackDispatcher, and most paths then call
 * closeGatt, which ends the link and discards the queue. Separately, startCheckConnectable runs an
 * LE scan, and on newer releases it also polls connected LE Audio devices; when the target is seen
 * it is reported as connectable after a delay.
 */
package app.ble.gatt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.command.DeviceCommand;
import bluetooth.GattUuids;
import util.ByteUtils;
import permission.PermissionUtil;
import link.BleLink;
import link.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements the DeviceCommand open, init, write, close and connectable-check hooks. The lock
 * object guards the queue, currentTask and the task timers. Several gattCallback methods and
 * public setters are declared synchronized, and those lock the callback object or this instance,
 * not lock, so they do not exclude each other.
 */
public class BleGattManager extends DeviceCommand {

    public Context context;

    public BluetoothManager bluetoothManager;
    /**
     * Captured when the object is built; open fetches the default adapter again and returns 3001
     * if it is null.
     */
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by doConnect and cleared by closeGatt. Every do* method works on this field rather than
     * on the gatt carried by its request.
     */
    public BluetoothGatt gatt;

    /**
     * Set true only when onConnectionStateChange accepts a successful connected report. It is
     * cleared on failed reports, on disconnect and in closeGatt. The public enqueue methods refuse
     * to run while it is false, so open is the one entry point that works before a connection
     * exists.
     */
    public volatile boolean connected = false;
    /**
     * Set before the scan actually starts, which is 100 ms later, so a second start request during
     * that gap does not schedule a second scan. It is cleared by the stop path and by
     * onScanFailed.
     */
    public volatile boolean scanning = false;

    /**
     * Every GATT callback compares the reporting device's address with this link's address,
     * ignoring case, and drops events from any other device. open must therefore set it before any
     * callback or public call can arrive, because all of them dereference it.
     */
    public BleLink linkParam;
    public Object lock = new Object();

    public BluetoothLeAudio leAudio = null;
    public LeaServiceListener leaListener;

    /**
     * Completion callbacks post runNextTask here, so the next task starts on the main thread
     * rather than on the thread that delivered the callback.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public CallbackDispatcher callbackDispatcher = new CallbackDispatcher();

    /**
     * A first-in, first-out list of pending tasks. currentTask is the task in flight, and null
     * means idle, in which case enqueueTask starts the next task at once.
     */
    public ConcurrentLinkedQueue<GattTask> taskQueue = new ConcurrentLinkedQueue<>();
    public GattTask currentTask = null;

    public Timer checkTimer;
    public TimerTask checkTask;

    /**
     * A new Timer is created for every task, because a java.util.Timer cannot schedule again once
     * it has been cancelled.
     */
    public Timer taskTimer = null;
    public TimerTask taskTimeout = null;

    public Timer scanTimeoutTimer = null;
    public Timer leaScanTimer = null;

    public TimerTask scanTimeoutTask = null;
    public TimerTask leaScanTaskRef = null;

    /**
     * Four minutes of scanning. It also limits LE Audio polling: 240000 / 3000 gives at most 80
     * proxy requests per scan.
     */
    public int scanDurationMs = 240_000;
    /**
     * Passed as the initial delay to Timer.schedule, while leaScanStepMs is the repeat period.
     * With these values the first LE Audio check runs 10 s after the scan starts and then every 3
     * s: at 10 s, 13 s, 16 s and so on.
     */
    public int leaScanPeriodMs = 10_000;
    public int leaScanStepMs = 3_000;

    /**
     * Counts the proxy requests made in the current scan. It is reset when a scan starts and
     * raised to the limit when scanning stops.
     */
    public int leaScanCount = 0;

    /**
     * Delay between a match and the onConnectable report.
     */
    public int delayMsToNotifyConnectable = 2_000;
    public int connectTimeoutMs = 6_000;

    public int unsetValue = -1;

    /**
     * Its parity chooses the direction in which LeaServiceListener walks the connected-device
     * list. It is incremented after each match.
     */
    public int leaReconnectCount = 0;

    /**
     * Filled in by GattInitThread once services have been discovered. write() sends to
     * txCharacteristic, so it has a target only after the INITIALIZE_TXRX task has run.
     */
    public BluetoothGattCharacteristic txCharacteristic = null;
    public BluetoothGattCharacteristic rxCharacteristic = null;

    /**
     * Only stores the context and the system BluetoothManager. No scan or connection starts until
     * startCheckConnectable or open is called.
     */
    public BleGattManager(Context context) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Each handler follows the same steps: drop events from other addresses, log, and on a failed
     * status try retryTask. When no retry is possible, most handlers report onError for the
     * current task and close the connection. On success the event is forwarded to the dispatcher,
     * and runNextTask is posted only when the current task's operation matches the event, so an
     * unrelated event cannot complete the wrong task.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // The last connection state this callback accepted, used to drop repeated reports.
        public int currentState = BluetoothProfile.STATE_DISCONNECTED;

        // Notifications are not tied to a task, so this handler forwards the value but never
        // advances the queue.
        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onCharacteristicChanged: characteristic UUID: " + characteristic.getUuid().toString());

            logger.d("LorvevelGATT", "recv = " + ByteUtils.bytesToString(characteristic.getValue()));

            callbackDispatcher.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {

            super.onCharacteristicRead(gatt, characteristic, status);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onCharacteristicRead: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());

            // A retry re-issues the same request. Only when retries are used up is the error
            // reported and closeGatt called, and closeGatt also discards every queued task.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryTask()) {
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            // Read results reach listeners through the same onCharacteristicChanged path as
            // notifications. The operation check stops a stray read completion from advancing the
            // queue past some other task.
            if (currentTask != null && currentTask.getOp() == GattTask.GattOp.READ_CHARACTERISTIC) {
                callbackDispatcher.onCharacteristicChanged(gatt, characteristic);
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {

            super.onCharacteristicWrite(gatt, characteristic, status);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onCharacteristicWrite: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryTask()) {
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            // A successful write forwards nothing to listeners; it only lets the next task start.
            if (currentTask != null && currentTask.getOp() == GattTask.GattOp.WRITE_CHARACTERISTIC) {
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                logger.d("LorvevelGATT", "state = skip! target BDA: " + linkParam.getAddress());
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onConnectionStateChange: status: " + status + "; newState: " + newState);

            // The new state is recorded and connected is cleared before retrying. If the current
            // task is CONNECT, the retry runs doConnect again, which closes the old gatt object
            // and connects afresh. When there is nothing to retry, onDisconnected is reported only
            // if the new state is disconnected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logger.d("LorvevelGATT", "state = status is not GATT_SUCCESS");
                currentState = newState;
                connected = false;
                if (!retryTask()) {
                    logger.d("LorvevelGATT", "state = failed to retry");
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                    closeGatt();
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        callbackDispatcher.onDisconnected(gatt);
                    }
                } else {
                    logger.d("LorvevelGATT", "state = retry");
                }
                return;
            }

            // A repeated state with a successful status is ignored, unless a connected report
            // follows closeGatt, so onConnected and
            // onDisconnected fire once per change. currentState starts as disconnected, so an
            // early successful disconnect report is dropped.
            if (currentState == newState && (newState == BluetoothGatt.STATE_CONNECTED) == connected) {
                logger.d("LorvevelGATT", "state = currentState is newState");
                return;
            }

            currentState = newState;

            // closeGatt empties the queue before listeners hear of the disconnect, so a listener
            // that enqueues work here starts from an empty queue.
            if (currentState == BluetoothGatt.STATE_DISCONNECTED) {
                logger.d("LorvevelGATT", "state = new State is STATE_DISCONNECTED");
                connected = false;
                closeGatt();
                callbackDispatcher.onDisconnected(gatt);
            } else if (currentState == BluetoothGatt.STATE_CONNECTED) {
                logger.d("LorvevelGATT", "state = new State is STATE_CONNECTED");
                connected = true;
                callbackDispatcher.onConnected(gatt);
                // At this point the current task is normally CONNECT, so posting runNextTask
                // completes it and starts whatever open's caller queued after it.
                if (currentTask != null) {
                    mainHandler.post(BleGattManager.this::runNextTask);
                }
            }

        }

        // Both SET_NOTIFICATION and INITIALIZE_TXRX complete here, because GattInitThread enables
        // RX notifications through a client configuration descriptor write. Any other operation is
        // reported as a notification change built from the task's notify request.
        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {

            super.onDescriptorWrite(gatt, descriptor, status);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onDescriptorWrite: status: " + status + "; descriptor UUID: " + descriptor.getUuid().toString());

            // An invalid attribute length status is treated as success here
            if ((status != BluetoothGatt.GATT_SUCCESS) && (status != BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)) {
                if (!retryTask()) {
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            if (currentTask != null) {
                if (currentTask.getOp() == GattTask.GattOp.INITIALIZE_TXRX) {
                    callbackDispatcher.onTxRxInitialized(gatt);
                } else {
                    callbackDispatcher.onNotificationSet(gatt, currentTask.getNotifyRequest().getCharacteristic(), currentTask.getNotifyRequest().isEnabled(), status);
                }
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

        @Override
        public synchronized void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {

            super.onMtuChanged(gatt, mtu, status);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onMtuChanged: status: " + status + "; mtu: " + mtu);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryTask()) {
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            // Every successful MTU change is forwarded, including ones no task asked for, but the
            // queue advances only when the current task is SET_MTU.
            callbackDispatcher.onMtuChanged(gatt, mtu, status);
            if (currentTask != null && currentTask.getOp() == GattTask.GattOp.SET_MTU) {
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

        // Unlike the other handlers, this one is not synchronized. Once retries are used up, an
        // RSSI failure reports the error and keeps the connection. The failed task then stays
        // current until its timeout fires and TaskTimeoutTask moves on.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            super.onReadRemoteRssi(gatt, rssi, status);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                logger.d("LorvevelGATT", "state = skip! target BDA: " + linkParam.getAddress());
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onReadRemoteRssi: status: " + status + "; rssi: " + rssi);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryTask()) {
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                }
                return;
            }

            callbackDispatcher.onRemoteRssiRead(gatt, rssi, status);
            if (currentTask != null && currentTask.getOp() == GattTask.GattOp.READ_REMOTE_RSSI) {
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

        // doInitializeTxRx later reads the services found here through gatt.getServices, which is
        // why init queues DISCOVER_SERVICES ahead of INITIALIZE_TXRX.
        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, final int status) {

            super.onServicesDiscovered(gatt, status);

            String bdAddr = gatt.getDevice().getAddress();

            if (!bdAddr.equalsIgnoreCase(linkParam.getAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            logger.d("LorvevelGATT", "function = " + deviceName + "(" + bdAddr + "): onServicesDiscovered: status: " + status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryTask()) {
                    if (currentTask != null) {
                        callbackDispatcher.onError(gatt, currentTask.getOp().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            callbackDispatcher.onServicesDiscovered(gatt, status);
            if (currentTask != null && currentTask.getOp() == GattTask.GattOp.DISCOVER_SERVICES) {
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

    };

    /**
     * The callback for the legacy scan that setLeScanning starts. A device matches when its
     * address equals the target exactly, which is case-sensitive unlike the GATT handlers, or when
     * its whole scan record equals the link's data bytes. Every match calls notifyConnectable.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (device.getName() == null) {
                logger.d("LorvevelGATT", "state = Scanned LE Device: Unknown device: " + device.getAddress());
            } else {
                logger.d("LorvevelGATT", "state = Scanned LE Device: " + device.getName() + "; " + device.getAddress());
            }

            if (device.getAddress().equals(linkParam.getAddress()) || Arrays.equals(scanRecord, linkParam.getData())) {
                notifyConnectable(device);
            }

        }

    };

    /**
     * The callback for the newer scanner API. Match-lost reports are ignored, and matching is by
     * exact address only.
     */
    public ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {

            super.onScanFailed(errorCode);
            logger.e("LorvevelGATT", "function = onScanFailed(): errorCode: " + errorCode);

            scanning = false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            super.onScanResult(callbackType, result);
            logger.d("LorvevelGATT", "function = onScanResult(): callbackType: " + callbackType);

            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return;
            }

            BluetoothDevice device = result.getDevice();

            if (device.getAddress().equals(linkParam.getAddress())) {
                notifyConnectable(device);
            }

        }

    };

    /**
     * Enabling a notification takes two steps: setCharacteristicNotification tells the local stack
     * to deliver values, and the client configuration descriptor write tells the peer to send
     * them. The request completes in onDescriptorWrite. If either step is refused, or the
     * descriptor is missing, it returns false.
     */
    public final boolean doSetNotification(NotifyRequest request) {

        logger.d("LorvevelGATT", "function = doSetNotification()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        if (!gatt.setCharacteristicNotification(request.getCharacteristic(), request.isEnabled())) {
            logger.e("LorvevelGATT", "error = setCharacteristicNotification return false");
            return false;
        }

        BluetoothGattDescriptor descriptor = request.getCharacteristic().getDescriptor(GattUuids.CLIENT_CONFIG);

        if (descriptor == null) {
            logger.e("LorvevelGATT", "error = getDescriptor return null");
            return false;
        }

        descriptor.setValue(request.isEnabled() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

        // The characteristic's write type is saved, forced to the default for the descriptor
        // write, and put back once the request has been accepted.
        int writeType = characteristic.getWriteType();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        if (!gatt.writeDescriptor(descriptor)) {
            logger.e("LorvevelGATT", "error = writeDescriptor return false");
            return false;
        }

        characteristic.setWriteType(writeType);

        return true;

    }

    /**
     * The value is staged on the characteristic object and then written. Because the value lives
     * on that object, only one write may be in flight at a time, and the task queue provides that.
     * The result is reported in onCharacteristicWrite.
     */
    public final boolean doWriteCharacteristic(WriteRequest request) {

        logger.d("LorvevelGATT", "function = doWriteCharacteristic()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = request.getCharacteristic();

        if (!characteristic.setValue(request.getValue())) {
            logger.e("LorvevelGATT", "error = characteristic.setValue return false");
            return false;
        }

        logger.d("LorvevelGATT", "write = " + ByteUtils.bytesToString(request.getValue()));

        return gatt.writeCharacteristic(characteristic);

    }

    /**
     * Looks up the descriptor by UUID on the request's characteristic and writes the request's
     * value to it, with the same write-type save and restore as doSetNotification. Completion
     * arrives in onDescriptorWrite.
     */
    public final boolean doWriteDescriptor(WriteDescriptorRequest request) {

        logger.d("LorvevelGATT", "function = doWriteDescriptor()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        BluetoothGattDescriptor descriptor = request.getCharacteristic().getDescriptor(request.getDescriptorUuid());

        if (descriptor == null) {
            logger.e("LorvevelGATT", "error = getDescriptor return null");
            return false;
        }

        descriptor.setValue(request.getValue());
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

        int writeType = characteristic.getWriteType();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        if (!gatt.writeDescriptor(descriptor)) {
            logger.e("LorvevelGATT", "error = writeDescriptor return false");
            return false;
        }

        characteristic.setWriteType(writeType);

        return true;

    }

    /**
     * The timeout is armed before the operation starts, so a stack that never calls back still
     * lets TaskTimeoutTask move the queue on. The do* methods that return int map 0 to true. Any
     * exception thrown while starting is reported with code 3021 and followed by closeGatt.
     */
    public final boolean execTask(GattTask task) {

        try {

            logger.d("LorvevelGATT", "state = execTask: " + task.getOp().name());

            if (taskTimer != null) {
                taskTimer.cancel();
                taskTimer = null;
            }

            if (taskTimeout != null) {
                taskTimeout.cancel();
                taskTimeout = null;
            }

            taskTimer = new Timer();
            taskTimeout = new TaskTimeoutTask();
            taskTimer.schedule(taskTimeout, task.getTimeoutMs());

            boolean result = false;
            // An operation not listed here leaves result false, and runNextTask then reports the
            // task as failed.
            switch (task.getOp()) {

                case CONNECT:
                    result = doConnect(task.getConnectRequest()) == 0;
                    break;

                case DISCONNECT:
                    result = doDisconnect(task.getGatt()) == 0;
                    break;

                case DISCOVER_SERVICES:
                    result = doDiscoverServices() == 0;
                    break;

                case WRITE_CHARACTERISTIC:
                    result = doWriteCharacteristic(task.getWriteRequest());
                    break;

                case WRITE_DESCRIPTOR:
                    result = doWriteDescriptor(task.getWriteDescriptorRequest());
                    break;

                case READ_CHARACTERISTIC:
                    result = doReadCharacteristic(task.getReadRequest());
                    break;

                case SET_NOTIFICATION:
                    result = doSetNotification(task.getNotifyRequest());
                    break;

                case SET_MTU:
                    result = doSetMTU(task.getMtuRequest());
                    break;

                case INITIALIZE_TXRX:
                    result = doInitializeTxRx(task.getGatt(), task.getLink()) == 0;
                    break;

                case SET_CONNECTION_PRIORITY:
                    result = doSetConnectionPriority(task.getPriorityRequest());
                    break;

                case READ_REMOTE_RSSI:
                    result = doReadRemoteRssi();
                    break;

            }

            return result;

        } catch (Exception e) {
            logger.e(e);
            callbackDispatcher.onError(gatt, task.getOp().name(), 3021);
            closeGatt();
        }

        return false;

    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Called by enqueueTask when the queue is idle, posted by the completion callbacks, and called
     * by TaskTimeoutTask. Polling an empty queue sets currentTask to null, and that null is what
     * lets the next enqueueTask start work at once.
     */
    public final void runNextTask() {

        logger.d("LorvevelGATT", "function = runNextTask()");

        synchronized (lock) {

            if (taskTimer != null) {
                taskTimer.cancel();
                taskTimer = null;
            }

            if (taskTimeout != null) {
                taskTimeout.cancel();
                taskTimeout = null;
            }

            currentTask = taskQueue.poll();

            if (currentTask == null) {
                logger.d("LorvevelGATT", "state = TaskQueue is empty!");
                return;
            }

            boolean result = execTask(currentTask);
            // A start that returns false is reported but does not advance the queue. The task
            // stays current until its timeout fires, because execTask armed the timer before the
            // call failed.
            if (!result && currentTask != null) {
                logger.e("LorvevelGATT", "error = Failed in execTask: " + currentTask.getOp().name());
                callbackDispatcher.onTaskFailed(gatt, currentTask.getOp().toString(), -1);
            }

        }

    }

    // Re-executes the current task until its retry limit is reached
    public final boolean retryTask() {

        synchronized (lock) {

            // Uses an equality test on the counts. With retryCount starting at 0 and a maximum of
            // 2, a task is re-run twice (counts 1 and 2), and the third failure sees 2 == 2 and
            // returns false. The timers are cancelled so that the caller's teardown is not
            // followed by a stale timeout.
            if (currentTask == null || currentTask.getRetryCount() == currentTask.getMaxRetries()) {

                if (taskTimer != null) {
                    taskTimer.cancel();
                    taskTimer = null;
                }

                if (taskTimeout != null) {
                    taskTimeout.cancel();
                    taskTimeout = null;
                }

                return false;
            }

            currentTask.setRetryCount(currentTask.getRetryCount() + 1);
            logger.d("LorvevelGATT", "state = " + currentTask.getOp().name() + " retry count= " + currentTask.getRetryCount());

            // Returns whether the re-run started, so a retry that cannot start makes the caller
            // report the error.
            return execTask(currentTask);

        }

    }

    /**
     * Queued behind earlier tasks. doSetConnectionPriority advances the queue itself, because no
     * callback reports that this request has finished.
     */
    public final synchronized boolean setConnectionPriority(final int priority) {

        logger.d("LorvevelGATT", "function = setConnectionPriority(): priority: " + priority);

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = " + linkParam.getAddress() + " is not connected!");
            return false;
        }

        GattTask task = GattTask.connectionPriorityTask(gatt, priority);
        enqueueTask(task);

        return true;

    }

    /**
     * The request completes in onMtuChanged when the current task is SET_MTU.
     */
    public final synchronized boolean setMtu(final int size) {

        logger.d("LorvevelGATT", "function = setMtu(): mtu: " + size);

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = " + linkParam.getAddress() + " is not connected!");
            return false;
        }

        GattTask task = GattTask.mtuTask(gatt, size);
        enqueueTask(task);

        return true;

    }

    /**
     * To start, the flag is set at once and the real start is posted 100 ms later on the main
     * looper; the scan timeout is armed only after startLeScan has been called. To stop, every
     * scan timer is cancelled and the legacy scan is stopped. Calls that do not change the
     * scanning state do nothing.
     */
    public final void setLeScanning(final boolean isEnableScanning) {

        if (isEnableScanning && !scanning) {

            scanning = true;

            logger.d("LorvevelGATT", "variable = TIMEOUT_MS_OF_BLE_SCAN: " + scanDurationMs);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {

                        // LE Audio polling runs only on API 33 and above, where the
                        // BluetoothLeAudio profile proxy is available.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                            logger.d("LorvevelGATT", "state = getLEAProfile amd startLeScan");

                            leaScanCount = 0;
                            leaScanTimer = new Timer();
                            leaScanTaskRef = new LeaScanTask();
                            leaScanTimer.schedule(leaScanTaskRef, leaScanPeriodMs, leaScanStepMs);
                        }

                        logger.d("LorvevelGATT", "state = startLeScan");
                        adapter.startLeScan(leScanCallback);

                        scanTimeoutTimer = new Timer();
                        scanTimeoutTask = new ScanTimeoutTask();
                        scanTimeoutTimer.schedule(scanTimeoutTask, scanDurationMs);
                        callbackDispatcher.onScanStarted();
                    } catch (Exception e) {
                        logger.e(e);
                    }

                }

            }, 100);

        } else if (!isEnableScanning && scanning) {

            scanning = false;

            // Timers are cancelled and set to null so that the next start creates fresh ones.
            if (scanTimeoutTimer != null) {
                scanTimeoutTimer.cancel();
                scanTimeoutTimer = null;
            }

            if (scanTimeoutTask != null) {
                scanTimeoutTask.cancel();
                scanTimeoutTask = null;
            }

            if (leaScanTimer != null) {
                leaScanTimer.cancel();
                leaScanTimer = null;
            }

            if (leaScanTaskRef != null) {
                leaScanTaskRef.cancel();
                leaScanTaskRef = null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                logger.d("LorvevelGATT", "state = stopLEAScan");
                // Setting the count to the limit makes any LeaScanTask run that is still pending
                // call stopCheckConnectable instead of requesting another proxy.
                leaScanCount = scanDurationMs / leaScanStepMs;
            }

            logger.d("LorvevelGATT", "state = stopLeScan");
            adapter.stopLeScan(leScanCallback);

        }
    }

    /**
     * Returns 0 as soon as the write is queued, not when it is sent. Delivery failures arrive
     * later through the dispatcher. Returns 3002 without queuing when there is no connection.
     */
    public final synchronized int writeCharacteristic(BluetoothGattCharacteristic characteristic, final byte[] value) {

        logger.d("LorvevelGATT", "function = writeCharacteristic()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = " + linkParam.getAddress() + " is not connected!");
            return 3002;
        }

        GattTask task = GattTask.writeTask(gatt, characteristic, value);
        enqueueTask(task);

        return 0;

    }

    /**
     * Queues the close behind any pending tasks rather than tearing down at once, so writes issued
     * earlier still run first. Returns 3002 and does nothing when there is no connection.
     */
    @Override
    public final int close() {

        logger.d("LorvevelGATT", "function = close()");

        if (!isConnected()) {
            logger.d("LorvevelGATT", "error = " + linkParam.getAddress() + " is not connected!");
            return 3002;
        }

        GattTask task = GattTask.closeTask(gatt);
        enqueueTask(task);

        return 0;

    }

    /**
     * Queues, in order: service discovery, an optional priority request, an MTU request for LE
     * transport, and finally TX/RX setup. Because the queue is first in, first out, each step
     * starts only after the one before it completes, so TX/RX setup sees the discovered services.
     */
    @Override
    public final int init() {

        logger.d("LorvevelGATT", "function = init()");

        if (!isConnected()) {
            logger.d("LorvevelGATT", "error = " + linkParam.getAddress() + " is not connected!");
            return 3002;
        }

        discoverServices();

        if (linkParam.getGattMtu() > 0) {
            setConnectionPriority(linkParam.getGattMtu());
        }

        if (linkParam.getTransport() == BleLink.TransportType.LE) {
            setMtu(linkParam.getMtu());
        }

        GattTask task = GattTask.initTask(gatt, linkParam);
        enqueueTask(task);

        return 0;

    }

    /**
     * Returns 3001 for a null link, a missing adapter or address, or an unknown device, and 3003
     * when already connected. A leftover gatt that is not connected is closed first, which also
     * empties the queue. The parameter is cast to BleLink, so any other Transport type fails with
     * a ClassCastException.
     */
    @Override
    public final int open(Transport linkParam) {

        logger.d("LorvevelGATT", "function = open()");

        if (linkParam == null) {
            logger.e("LorvevelGATT", "error = linkParam is invalid");
            return 3001;
        }

        this.linkParam = (BleLink) linkParam;

        adapter = BluetoothAdapter.getDefaultAdapter();
        String bdAddr = this.linkParam.getAddress();

        if (adapter == null || bdAddr == null) {
            logger.e("LorvevelGATT", "error = BluetoothAdapter not initialized or invalid parameter.");
            return 3001;
        }

        if (gatt != null) {

            if (isConnected()) {
                logger.d("LorvevelGATT", "state = " + bdAddr + " is already connected!");
                return 3003;
            }

            closeGatt();

        }

        BluetoothDevice device = adapter.getRemoteDevice(bdAddr);

        if (device == null) {
            logger.e("LorvevelGATT", "error = Device not found.");
            return 3001;
        }

        GattTask task = GattTask.connectTask(device, this.linkParam.getTransport().getValue());
        // Gives the connect task 10 s before TaskTimeoutTask reports an error and closes the
        // connection.
        task.setTimeoutMs(10000);
        enqueueTask(task);

        return 0;

    }

    /**
     * Cancels any pending check timer and starts scanning only when no scan is already active, so
     * repeated calls do not stack scans.
     */
    @Override
    public final void startCheckConnectable() {

        logger.d("LorvevelGATT", "function = startCheckConnectable");

        synchronized (lock) {

            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer = null;
            }

            if (checkTask != null) {
                checkTask.cancel();
                checkTask = null;
            }

            if (!scanning) {
                setLeScanning(true);
            }

        }

    }

    /**
     * Called from notifyConnectable, doConnect, ScanTimeoutTask and LeaScanTask, so scanning ends
     * once the target is found, when a connection attempt starts, or when time runs out.
     */
    @Override
    public final void stopCheckConnectable() {

        synchronized (lock) {

            if (scanning) {
                setLeScanning(false);
            }

        }

    }

    /**
     * Sends to the TX characteristic located during init; the return codes are those of
     * writeCharacteristic.
     */
    @Override
    public final int write(byte[] command) {
        return writeCharacteristic(txCharacteristic, command);
    }

    public final void addCallbackListener(String tag, GattListener listener) {
        callbackDispatcher.addListener(tag, listener);
    }

    /**
     * Adding the task and checking for idle happen under lock, so a completion running runNextTask
     * at the same moment cannot leave the task stranded. A task added while another is in flight
     * waits for that task's completion path.
     */
    public final void enqueueTask(GattTask task) {

        synchronized (lock) {

            taskQueue.offer(task);
            if (currentTask == null) {
                runNextTask();
            }

        }

    }

    /**
     * Cancels the pending timeout, disconnects and closes the platform object, then discards the
     * current task and every queued one. It is used by the failure paths and on disconnect, so no
     * queued work survives it.
     */
    public final void closeGatt() {

        logger.d("LorvevelGATT", "function = closeGatt()");

        synchronized (lock) {

            if (taskTimer != null) {
                taskTimer.cancel();
                taskTimer = null;
            }

            if (taskTimeout != null) {
                taskTimeout.cancel();
                taskTimeout = null;
            }

            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }

            connected = false;
            currentTask = null;
            taskQueue.clear();

        }

    }

    /**
     * Completes in onServicesDiscovered when the current task is DISCOVER_SERVICES.
     */
    public final synchronized boolean discoverServices() {

        logger.d("LorvevelGATT", "function = discoverServices()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = " + linkParam.getAddress() + " is not connected!");
            return false;
        }

        GattTask task = GattTask.discoverTask(gatt);
        enqueueTask(task);

        return true;

    }

    /**
     * Stops scanning first, so later sightings of the same device stop arriving. Each call posts
     * its own delayed report, so matches seen before the stop takes effect each produce an
     * onConnectable.
     */
    public final void notifyConnectable(final BluetoothDevice device) {

        stopCheckConnectable();
        logger.d("LorvevelGATT", "varibale = target bdAddr: " + device.getAddress());
        logger.d("LorvevelGATT", "varibale = DELAY_MS_TO_NOTIFY_CONNECTABLE: " + delayMsToNotifyConnectable);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                callbackDispatcher.onConnectable(device.getAddress());
            }

        }, delayMsToNotifyConnectable);

    }

    /**
     * Stops scanning before connecting, and closes any previous gatt object before replacing it.
     * autoConnect is false, so this is a direct connection attempt over the request's transport.
     * The task completes in onConnectionStateChange.
     */
    public final int doConnect(ConnectRequest connectRequest) {

        logger.d("LorvevelGATT", "function = doConnect: " + connectRequest.getDevice().getAddress());
        logger.d("LorvevelGATT", "Transport: " + connectRequest.getTransport());

        stopCheckConnectable();

        if (gatt != null) {
            gatt.close();
        }

        gatt = connectRequest.getDevice().connectGatt(context, false, gattCallback, connectRequest.getTransport());

        if (gatt == null) {
            logger.e("LorvevelGATT", "error = connectGatt return null");
            return 3001;
        }

        return 0;

    }

    /**
     * Completion arrives as a disconnected state in onConnectionStateChange, which then closes the
     * connection. It returns 0 even when gatt is null.
     */
    public final int doDisconnect(BluetoothGatt gatt) {

        if (gatt != null) {
            logger.d("LorvevelGATT", "state = Trying to disconnect gatt: " + gatt.getDevice().getAddress());
            gatt.disconnect();
        }

        return 0;

    }

    /**
     * Returns 3002 when there is no gatt or no connection, and 3011 when the stack refuses the
     * discovery request.
     */
    public final int doDiscoverServices() {

        logger.d("LorvevelGATT", "function = doDiscoverServices()");

        if (gatt == null) {
            logger.e("LorvevelGATT", "error = gatt is null");
            return 3002;
        }

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = gatt is not connected");
            return 3002;
        }

        logger.d("LorvevelGATT", "state = discoverServices: " + gatt.getDevice().getAddress());

        return gatt.discoverServices() ? 0 : 3011;

    }

    /**
     * Returns 0 at once and does the work on GattInitThread, taking the services from the gatt
     * field. On success the RX notification descriptor write finishes in onDescriptorWrite, which
     * reports onTxRxInitialized. On failure the thread itself posts runNextTask.
     */
    public final int doInitializeTxRx(final BluetoothGatt gatt, final BleLink link) {

        logger.d("LorvevelGATT", "function = doInitializeTxRx()");

        if (gatt != null) {
            logger.d("LorvevelGATT", "variable = BDA: " + gatt.getDevice().getAddress());
            new GattInitThread(this.gatt.getServices()).start();
        }

        return 0;

    }

    /**
     * The value arrives in onCharacteristicRead.
     */
    public final boolean doReadCharacteristic(ReadRequest request) {

        logger.d("LorvevelGATT", "function = doReadCharacteristic()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = request.getCharacteristic();
        return gatt.readCharacteristic(characteristic);

    }

    /**
     * Returns true whatever readRemoteRssi reports; the result arrives in onReadRemoteRssi.
     */
    public final boolean doReadRemoteRssi() {

        logger.d("LorvevelGATT", "function = doReadRemoteRssi()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        gatt.readRemoteRssi();
        return true;
    }

    /**
     * Posts runNextTask straight away, because no GATT callback signals that a priority request
     * has finished.
     */
    public final boolean doSetConnectionPriority(ConnectionPriorityRequest request) {

        logger.d("LorvevelGATT", "function = doSetConnectionPriority()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        gatt.requestConnectionPriority(request.getPriority());

        mainHandler.post(BleGattManager.this::runNextTask);
        return true;

    }

    /**
     * Returns true whatever requestMtu reports; the task completes in onMtuChanged.
     */
    public final boolean doSetMTU(MtuRequest request) {

        logger.d("LorvevelGATT", "function = doSetMTU()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "error = GATT is not connected");
            return false;
        }

        gatt.requestMtu(request.getMtu());
        return true;

    }

    /**
     * Receives the LE Audio profile proxy requested by LeaScanTask, takes its list of connected
     * devices, closes the proxy, and reports the first device that matches the target address or
     * the link's related MAC.
     */
    public class LeaServiceListener implements  BluetoothProfile.ServiceListener {

        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {

            // 22 is BluetoothProfile.LE_AUDIO
            if (profile == 22) {

                // Without BLUETOOTH_CONNECT the proxy is released and nothing is reported.
                if (PermissionUtil.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    adapter.closeProfileProxy(profile, proxy);
                    return;
                }

                leAudio = (BluetoothLeAudio) proxy;
                List<BluetoothDevice> devices = leAudio.getConnectedDevices();
                // The proxy is released right after its list is read, while leAudio still holds
                // the reference.
                adapter.closeProfileProxy(profile, proxy);
                int size = devices.size();

                logger.d("LorvevelGATT", "variable = mLeaReconnectCnt: " + leaReconnectCount);

                // Alternate the search direction on each successful match
                if (leaReconnectCount % 2 == 0) {

                    for (int i = 0; i < size; i++) {

                        logger.d("LorvevelGATT", "LEA_device = " + devices.get(i).getName() + ", LEA_address=" + devices.get(i).getAddress());
                        // The primary address is compared with case taken into account; the
                        // related MAC is compared ignoring case.
                        if (devices.get(i).getAddress().equals(linkParam.getAddress())
                                || (linkParam.getRelatedMac() != null && devices.get(i).getAddress().equalsIgnoreCase(linkParam.getRelatedMac()))) {
                            notifyConnectable(devices.get(i));
                            leaReconnectCount++;
                            return;
                        }

                    }

                } else {

                    for (int i = size - 1; i >= 0; i--) {

                        logger.d("LorvevelGATT", "LEA_device = " + devices.get(i).getName() + ", LEA_address=" + devices.get(i).getAddress());
                        if (devices.get(i).getAddress().equals(linkParam.getAddress())
                                || (linkParam.getRelatedMac() != null && devices.get(i).getAddress().equalsIgnoreCase(linkParam.getRelatedMac()))) {
                            notifyConnectable(devices.get(i));
                            leaReconnectCount++;
                            return;
                        }

                    }

                }

            }

        }

        @Override
        public final void onServiceDisconnected(int profile) {

            if (profile == 22) {
                leAudio = null;
            }

        }

    }

    /**
     * Runs on the Timer thread under lock. A CONNECT timeout is reported as error 3001 and closes
     * the connection, which empties the queue. Any other operation is reported as failed, with its
     * timeout in ms passed in the code argument, and the queue moves on.
     */
    public class TaskTimeoutTask extends TimerTask {

        @Override
        public final void run() {

            synchronized (lock) {

                if (currentTask != null) {

                    if (currentTask.getOp() == GattTask.GattOp.CONNECT) {
                        callbackDispatcher.onError(currentTask.getGatt(), currentTask.getOp().toString(), 3001);
                        closeGatt();
                        return;
                    }

                    callbackDispatcher.onTaskFailed(currentTask.getGatt(), currentTask.getOp().toString(), currentTask.getTimeoutMs());

                }

                runNextTask();

            }

        }

    }

    /**
     * Fires scanDurationMs after the scan starts, stops checking, and reports a SCAN error with no
     * gatt.
     */
    public class ScanTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            stopCheckConnectable();
            callbackDispatcher.onError(null, "SCAN", 3001);
        }
    }

    /**
     * With the default values the limit is 240000 / 3000 = 80 proxy requests. The stop path raises
     * leaScanCount to that limit, so any run still pending stops instead of asking again.
     */
    public class LeaScanTask extends TimerTask {

        @Override
        public final void run() {

            if (leaScanCount < (scanDurationMs / leaScanStepMs)) {
                leaScanCount++;
                leaListener = new LeaServiceListener();
                // Each run creates a new listener, and the device list arrives asynchronously in
                // onServiceConnected.
                adapter.getProfileProxy(context, leaListener, 22);
            } else {
                stopCheckConnectable();
            }

        }

    }

    /**
     * Runs TX/RX setup off the callback thread. It finds the link's TX and RX characteristics,
     * then turns on RX notifications.
     */
    public class GattInitThread extends Thread {

        public final List<BluetoothGattService> services;

        public GattInitThread(List<BluetoothGattService> services) {
            this.services = services;
        }

        /**
         * Searches only services whose UUID matches the link's service UUID, assigning the fields
         * as it goes; if several match, the last one found wins. Because of the else-if, a
         * characteristic whose UUID equals both the TX and RX UUIDs counts only as TX. Returns
         * true only when both were found.
         */
        public final boolean hasTxRxCharacteristics(List<BluetoothGattService> services) {

            boolean isTxCharacteristicFound = false;
            boolean isRxCharacteristicFound = false;

            for (BluetoothGattService service : services) {

                if (service.getUuid().equals(linkParam.getServiceUuid())) {

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        final UUID uuid = characteristic.getUuid();

                        if (uuid.equals(linkParam.getTxUuid())) {
                            isTxCharacteristicFound = true;
                            logger.d("LorvevelGATT", "state = Tx Characteristic found");
                            txCharacteristic = characteristic;
                        } else if (uuid.equals(linkParam.getRxUuid())) {
                            isRxCharacteristicFound = true;
                            logger.d("LorvevelGATT", "state = Rx Characteristic found");
                            rxCharacteristic = characteristic;
                        }

                    }

                }

            }

            return (isTxCharacteristicFound && isRxCharacteristicFound);

        }

        @Override
        public final void run() {

            logger.d("LorvevelGATT", "state = GattInitThread is running");

            boolean result = hasTxRxCharacteristics(services);

            if (result) {

                // RX must support notify, since incoming data arrives through
                // onCharacteristicChanged.
                if ((rxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    result = false;
                    logger.e("LorvevelGATT", "error = Cannot find PROPERTY_NOTIFY");
                } else {
                    // On success the task completes in onDescriptorWrite, so this thread does not
                    // advance the queue.
                    result = doSetNotification(new NotifyRequest(gatt, rxCharacteristic, true));
                }

                // A notification failure reports error 3010 but keeps the connection, unlike
                // missing characteristics, which also close it.
                if (!result) {
                    logger.e("LorvevelGATT", "error = failed in setNotification");
                    callbackDispatcher.onError(gatt, null, 3010);
                }

            } else {
                logger.e("LorvevelGATT", "error = failed in isTxRxCharcFound");
                callbackDispatcher.onError(gatt, null, 3010);
                closeGatt();
            }

            // Posting runNextTask here on failure lets the queue move on without waiting for the
            // task timeout.
            if (!result) {
                mainHandler.post(BleGattManager.this::runNextTask);
            }

        }

    }

}
