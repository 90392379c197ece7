package lorvevel.statemachine;

import lorvevel.command.DeviceCommand;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;
import app.ble.gatt.BleGattManager;
import app.ble.gatt.GattListener;
import link.Transport;
import spp.ConnectionListener;
import spp.SppConnectionManager;

public class LorvevelStateMachine extends StateMachine {
    private static String TAG = "LorvevelStateMachine";

    /* Messages handled by the states. */
    private static final int EVT_LINK_FAILED = 0;
    private static final int EVT_CONNECT = 1;
    private static final int EVT_DISCONNECT = 2;
    private static final int EVT_INITIALIZE = 3;
    private static final int EVT_SEND_DATA = 4;
    private static final int EVT_RECONNECT = 5;
    /**
     * Values stored in a state's mode must be above 0, because processMessage only defers above 0
     * and -1 means nothing is pending.
     */
    private static final int EVT_OPEN_LINK = 11;
    private static final int EVT_LINK_CONNECTED = 12;
    private static final int EVT_CLOSE_LINK = 21;
    private static final int EVT_LINK_DISCONNECTED = 22;
    private static final int EVT_START_INITIALIZE = 31;
    private static final int EVT_INITIALIZED = 32;
    private static final int EVT_RESET = 51;

    /**
     * This is a return code of command.open() that ConnectingState compares against.
     */
    private static final int GATT_ALREADY_CONNECTED = 3003;
    private static final int ERROR_GATT_TASK_TIMEOUT = 3020;

    private DeviceCommand command;
    private LorvevelCallback callback;

    private Transport linkParam;
    /**
     * This limit is shared by the open retries in ConnectingState and the close retries in
     * DisconnectingState.
     */
    private int retryLimit = 2;
    /**
     * Written only on the machine's thread, by DisconnectedState and ConnectedState, and read from
     * any thread through isConnected().
     */
    private volatile boolean connected = false;

    private State disconnectedState = new DisconnectedState();
    private State connectingState = new ConnectingState();
    private State connectedState = new ConnectedState();
    private State initializingState = new InitializingState();
    private State checkReadyState = new CheckReadyState();
    private State disconnectingState = new DisconnectingState();

    /* ========= Public API ========= */

    /**
     * Constructor for the LorvevelStateMachine class.
     * Initializes the state machine with the provided name, command, and callback.
     * Sets up various states and registers listeners for connection events.
     *
     * @param name The name of the state machine.
     * @param command The DeviceCommand object for device communication.
     * @param callback The LorvevelCallback object for handling device events.
     */
    public LorvevelStateMachine(String name, DeviceCommand command, LorvevelCallback callback) {
        super(name);
        this.command = command;
        this.callback = callback;

        // Every state has a null parent, so the states are flat and no message is passed up to a
        // parent state.
        addState(disconnectedState, null);
        addState(connectingState, null);
        addState(connectedState, null);
        addState(initializingState, null);
        addState(disconnectingState, null);
        addState(checkReadyState, null);
        setInitialState(disconnectedState);

        // Field initializers have already run after super(name), so both listeners are non-null
        // here. A command that is neither SPP nor BLE gets no listener, and no link events reach
        // the machine.
        if (SppConnectionManager.class.isInstance(command)) {
            ((SppConnectionManager) command).registerListener(TAG, sppListener);
        }
        else if (BleGattManager.class.isInstance(command)) {
            ((BleGattManager) command).addCallbackListener(TAG, gattListener);
        }

        // Started only after all states, the initial state and the listeners are in place.
        start();
    }

    public final boolean connect(Transport linkParam) {
        logger.d(TAG, "function = connect()");
        this.linkParam = linkParam;
        // The message is queued and handled on the machine's thread. The return value is always
        // true and does not report whether the connect succeeded.
        sendMessage(EVT_CONNECT);
        return true;
    }

    public final boolean disconnect() {
        logger.d(TAG, "function = disconnect()");
        sendMessage(obtainMessage(EVT_DISCONNECT));
        return true;
    }

    public final boolean reconnect() {
        logger.d(TAG, "function = reconnect()");
        sendMessage(EVT_RECONNECT);
        return true;
    }

    public final boolean init() {
        logger.d(TAG, "function = init()");
        sendMessage(EVT_INITIALIZE);
        return true;
    }

    /**
     * Data is sent only by ConnectedState. Other states drop EVT_SEND_DATA through default, unless
     * they are deferring messages at the time.
     */
    public final boolean send(byte[] data) {
        Message msg = new Message();
        msg.what = EVT_SEND_DATA;
        msg.obj = data;
        sendMessage(msg);
        return true;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final Transport getLinkParam() {
        return linkParam;
    }

    @Override
    public final void onHalting() {
        logger.d(TAG, "function = halting");
        // Wakes any thread blocked in wait() on this machine's monitor.
        synchronized (this) {
            notifyAll();
        }
    }

    /* ========= Private API ========= */

    private abstract class BaseState extends State {
        volatile String stateName = "BaseState";
        volatile int retryCount = 0;
        /**
         * -1 means no pending event. A transition stores the event to post next, and onExit posts
         * it as a message.
         */
        volatile int mode = -1;

        /**
         * On entry, resets the mode and retryCount to their default values.
         * This method is marked as final to prevent it from being overridden in subclasses.
         */
        @Override
        public final void onEnter() {
            mode = -1;
            retryCount = 0;
        }

        /**
         * On exit, sends a pending message to the state machine.
         * 
         * This method checks if there is a pending message by verifying that the {@code mode} is greater than or equal to 0.
         * If a pending message exists, it sends the message obtained with {@code obtainMessage} for the {@code mode}.
         */
        @Override
        public final void onExit() {
            // Any mode of 0 or more is posted here, but processMessage only starts deferring above
            // 0, so mode 0 (EVT_LINK_FAILED) would be posted without holding back other messages.
            if (mode >= 0) {
                sendMessage(obtainMessage(mode));
            }
        }
    }

    private class DisconnectedState extends BaseState {
        DisconnectedState() {
            stateName = "DisconnectedState";
        }

        /**
         * Processes a message received by the state machine.
         *
         * This method is called for each message that is passed to the state machine.
         * It checks if there is a pending message (mode > 0) and handles the message accordingly.
         * If the mode is greater than 0, it defers the message with {@code deferMessage(Message)}.
         * Otherwise, it processes the message based on its type.
         *
         * @param message the message to be processed
         * @return always {@code true}
         */
        @Override
        public final boolean processMessage(Message message) {
            // A non-negative mode set by this state's own transition marks a pending event. While
            // mode is above 0, every message is deferred instead of handled, until onEnter() sets it
            // back to -1.
            if (mode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case EVT_LINK_DISCONNECTED:
                    // This is the only place that clears connected. Other states reach it by
                    // leaving EVT_LINK_DISCONNECTED as their pending mode.
                    connected = false;
                    command.close();
                    callback.onDisconnected();
                    break;
                case EVT_CONNECT:
                    // The pending EVT_OPEN_LINK becomes the first message that ConnectingState
                    // handles.
                    mode = EVT_OPEN_LINK;
                    transitionTo(connectingState);
                    break;
                case EVT_RECONNECT:
                    // The pending EVT_RESET makes CheckReadyState call command.startCheckConnectable(). It then
                    // waits for a ready-to-reconnect event (EVT_CONNECT) or a failure
                    // (EVT_LINK_FAILED).
                    mode = EVT_RESET;
                    transitionTo(checkReadyState);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private class ConnectingState extends BaseState {
        ConnectingState() {
            stateName = "ConnectingState";
        }

        /**
         * Processes a message received by the state machine.
         *
         * This method handles the processing of a message, taking into account the current
         * mode of the state machine. If the mode is greater than 0, it defers the message
         * with {@code deferMessage(Message)}. Otherwise, it processes the message based on its
         * {@code what} field.
         *
         * @param message The message to be processed.
         * @return always {@code true}.
         */
        @Override
        public final boolean processMessage(Message message) {
            if (mode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case EVT_OPEN_LINK:
                    logger.d(TAG, "state = mPhysical.open() type: " + linkParam.getLinkType().toString());
                    final int ret = command.open(linkParam);
                    logger.d(TAG, "state = ret: " + ret);
                    //conditions
                    if (ret == 0) {
                        // The open has started. The state waits for the listener's
                        // EVT_LINK_CONNECTED to arrive.
                        return true;
                    }
                    else if (ret == GATT_ALREADY_CONNECTED) {
                        logger.d(TAG, "state = GATT_ALREADY_CONNECTED");
                        // This return code counts as success. The state posts EVT_LINK_CONNECTED
                        // itself rather than waiting for a listener event.
                        sendMessage(obtainMessage(EVT_LINK_CONNECTED));
                        return true;
                    }
                    else if (ret != 0 && retryCount > retryLimit) {
                        logger.d(TAG, "error = out of retry limit");
                        mode = EVT_LINK_DISCONNECTED;
                        transitionTo(disconnectedState);
                        return true;
                    }
                    //retry
                    logger.d(TAG, "state = retry connect");
                    retryCount++;
                    try {
                        // The sleep runs inside processMessage, so no other message is handled
                        // during the back-off.
                        Thread.sleep(500);
                    }
                    catch (Exception e) {
                        StateMachine.logger.e(e);
                    }
                    sendMessage(obtainMessage(EVT_OPEN_LINK));
                    break;
                case EVT_LINK_CONNECTED:
                    // The pending EVT_LINK_CONNECTED is handled by ConnectedState, which sets
                    // connected and calls onConnected.
                    mode = EVT_LINK_CONNECTED;
                    transitionTo(connectedState);
                    break;
                case EVT_DISCONNECT:
                    mode = EVT_CLOSE_LINK;
                    transitionTo(disconnectingState);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private class ConnectedState extends BaseState {
        ConnectedState() {
            stateName = "ConnectedState";
        }

        /**
         * Processes a message received by the state machine.
         *
         * This method handles the processing of a {@link Message} object. If the current mode is greater than 0,
         * it defers the message with {@code deferMessage(Message)}. Otherwise, it processes the message
         * based on its {@code what} field.
         *
         * @param message The message to be processed.
         * @return {@code true} indicating that the message has been processed.
         */
        @Override
        public final boolean processMessage(Message message) {
            if (mode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                // The payload must be the byte[] passed to send().
                case EVT_SEND_DATA: /* send(data) */
                    final byte[] data = (byte[])(message.obj);
                    command.write(data);
                    break;
                case EVT_DISCONNECT: /* disconnect() */
                    mode = EVT_CLOSE_LINK;
                    transitionTo(disconnectingState);
                    break;
                case EVT_LINK_CONNECTED:
                    connected = true;
                    callback.onConnected();
                    break;
                case EVT_LINK_DISCONNECTED:
                    mode = EVT_LINK_DISCONNECTED;
                    transitionTo(disconnectedState);
                    break;
                case EVT_INITIALIZE: /* init() */
                    mode = EVT_START_INITIALIZE;
                    // The original EVT_INITIALIZE is also deferred. InitializingState has no case
                    // for it, so if it arrives there it falls to default and is ignored.
                    deferMessage(message);
                    transitionTo(initializingState);
                    break;
                case EVT_INITIALIZED:
                    callback.onInitialized();
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private class InitializingState extends BaseState {
        InitializingState() {
            stateName = "InitializingState";
        }

        /**
         * Processes a message received by the state machine.
         *
         * This method handles the processing of a message, taking into account the current
         * mode of the state machine and the type of message received. If the mode is
         * greater than 0, the message is deferred with {@code deferMessage(Message)}.
         * Otherwise, the message is processed based on its type.
         *
         * @param message The message to be processed.
         * @return always {@code true}.
         */
        @Override
        public final boolean processMessage(Message message) {
            if (mode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case EVT_START_INITIALIZE:
                    // The result is treated as an error code. A result of 0 means initialization
                    // has started, and the state waits for EVT_INITIALIZED from a listener.
                    final int error = command.init();
                    if (error == 0) {
                        return true;
                    }
                    callback.onError(error);
                    // No mode is set, so ConnectedState gets no pending event and onInitialized is
                    // not called.
                    transitionTo(connectedState);
                    break;
                case EVT_INITIALIZED:
                    // onInitialized is called by ConnectedState when it handles this pending
                    // event, not here.
                    mode = EVT_INITIALIZED;
                    transitionTo(connectedState);
                    break;
                case EVT_DISCONNECT: /* disconnect() */
                    mode = EVT_CLOSE_LINK;
                    transitionTo(disconnectingState);
                    break;
                case EVT_LINK_DISCONNECTED:
                    mode = EVT_LINK_DISCONNECTED;
                    transitionTo(disconnectedState);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private class DisconnectingState extends BaseState {
        DisconnectingState() {
            stateName = "DisconnectingState";
        }

        /**
         * Processes a message received by the state machine.
         *
         * This method is called for each message that is passed to the state machine.
         * It checks if there is a pending message (mode greater than 0) and defers
         * the message with {@code deferMessage(Message)} if so. Otherwise, it
         * processes the message based on its type.
         *
         * @param message The message to be processed.
         * @return always {@code true}.
         */
        @Override
        public final boolean processMessage(Message message) {
            if (mode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case EVT_DISCONNECT:
                    // A repeated disconnect request is ignored while a close is already in
                    // progress.
                    break;
                case EVT_LINK_DISCONNECTED:
                    mode = EVT_LINK_DISCONNECTED;
                    transitionTo(disconnectedState);
                    break;
                case EVT_CLOSE_LINK:
                    // Status is checked while retryCount is 0, 1 or 2, so there are at most 3
                    // retries, 500 ms apart. The 4th EVT_CLOSE_LINK gives up without checking.
                    if (retryCount <= retryLimit) {
                        /* Retry while the link reports a non-zero status. */
                        if (0 != command.close()) {
                            logger.d(TAG, "state = retry disconnect");
                            retryCount++;
                            try {
                                Thread.sleep(500);
                            }
                            catch (Exception e) {
                                StateMachine.logger.e(e);
                            }
                            sendMessage(obtainMessage(EVT_CLOSE_LINK));
                        }
                    }
                    else {
                        // The pending EVT_LINK_DISCONNECTED makes DisconnectedState close the
                        // command and report onDisconnected.
                        mode = EVT_LINK_DISCONNECTED;
                        transitionTo(disconnectedState);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private class CheckReadyState extends BaseState {
        CheckReadyState() {
            stateName = "CheckReadyState";
        }

        /**
         * Processes the message received by the state machine.
         *
         * @param message the message to be processed
         * @return always {@code true}
         */
        @Override
        public final boolean processMessage(Message message) {
            if (mode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case EVT_LINK_FAILED:
                    command.close();
                    // No mode is set, so no pending event follows and onDisconnected is not called
                    // again.
                    transitionTo(disconnectedState);
                    break;
                case EVT_DISCONNECT:
                    command.close();
                    mode = EVT_LINK_DISCONNECTED;
                    transitionTo(disconnectedState);
                    break;
                case EVT_CONNECT:
                    // The command is closed before reopening, so that open starts from a closed
                    // link.
                    command.close();
                    mode = EVT_OPEN_LINK;
                    transitionTo(connectingState);
                    break;
                case EVT_RESET:
                    command.startCheckConnectable();
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private ConnectionListener sppListener = new ConnectionListener() {
        /**
         * Handles the scenario when an SPP connection is successfully established.
         *
         * This method notifies the state machine that the link is connected.
         * It also logs debug information indicating that the SPP connection has been connected.
         */
        @Override
        public final void onConnected() {
            logger.d(TAG, "function = onSppConnected");
            sendMessage(obtainMessage(EVT_LINK_CONNECTED));
        }

        /**
         * Callback method to handle the disconnection of an SPP (Serial Port Protocol) device.
         *
         * This method logs a debug message to indicate that an SPP device has been disconnected.
         * It then notifies the state machine that the link is disconnected.
         *
         * @see ConnectionListener#onDisconnected()
         */
        @Override
        public final void onDisconnected() {
            logger.d(TAG, "function = onSppDisconnected");
            sendMessage(obtainMessage(EVT_LINK_DISCONNECTED));
        }

        /**
         * Callback method invoked when the SPP connection is successfully initialized.
         * This method is called to notify that the connection has been established and is ready for use.
         *
         * @see ConnectionListener#onInitDone()
         */
        @Override
        public final void onInitDone() {
            logger.d(TAG, "function = onSppInitialized");
            sendMessage(obtainMessage(EVT_INITIALIZED));
        }

        /**
         * Callback method invoked when there is an error in the Bluetooth SPP connection.
         * This method logs the error and, if the current state is "CheckReadyState",
         * sends a link failure event to the state machine. It also notifies the callback
         * of the error.
         *
         * @param error The error code indicating the type of error that occurred.
         * 
         * @see ConnectionListener#onError(int)
         */
        @Override
        public final void onError(int error) {
            logger.d(TAG, "function = onSppError: " + error);
            // An error becomes EVT_LINK_FAILED only while the state is CheckReadyState. In every
            // other state it is only reported. The string must match the name that state reports.
            if (getCurrentState().getName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(EVT_LINK_FAILED));
            }
            callback.onError(error);
        }

        /**
         * Callback method triggered when an SPP connection is ready to reconnect.
         * Sends a connect event to the state machine and logs the event.
         * 
         * @see ConnectionListener#onReady()
         */
        @Override
        public final void onReady() {
            logger.d(TAG, "function = onSppReadyToReconnect");
            sendMessage(obtainMessage(EVT_CONNECT));
        }

        /**
         * Callback method triggered while the SPP connection is waiting to become ready.
         * This method logs the event and notifies the registered callback.
         * 
         * @see ConnectionListener#onCheckStart()
         */
        @Override
        public final void onCheckStart() {
            logger.d(TAG, "function = onSppWaitingReady");
            callback.onWaitingReady();
        }

        /**
         * Handles incoming SPP data.
         * 
         * @see ConnectionListener#onData(byte[])
         */
        @Override
        public final void onData(byte[] data) {
            callback.onDataReceived(data);
        }
    };

    private GattListener gattListener = new GattListener() {
        /**
         * Callback method invoked when the GATT connection is successfully established.
         * This method sends a connected event to the state machine, and logs the event.
         * 
         * @see GattListener#onGattConnected(BluetoothGatt)
         */
        @Override
        public final void onGattConnected(BluetoothGatt gatt) {
            logger.d(TAG, "function = onGattConnected");
            sendMessage(obtainMessage(EVT_LINK_CONNECTED));
        }

        /**
         * Callback method invoked when the GATT connection is disconnected.
         * Sends a disconnected event to the state machine and logs the disconnection.
         * 
         * @see GattListener#onGattDisconnected(BluetoothGatt)
         */
        @Override
        public final void onGattDisconnected(BluetoothGatt gatt) {
            logger.d(TAG, "function = onGattDisconnected");
            sendMessage(obtainMessage(EVT_LINK_DISCONNECTED));
        }

        /**
         * Callback method invoked when the GATT TX/RX initialization is complete.
         * 
         * @see GattListener#onGattTxRxInitialized(BluetoothGatt)
         */
        @Override
        public final void onGattTxRxInitialized(BluetoothGatt gatt) {
            logger.d(TAG, "function = onGattTxRxInitialized");
            sendMessage(EVT_INITIALIZED);
        }

        /**
         * Callback method invoked when the GATT service is ready for  operations.
         * Logs the event and notifies the registered callback listener.
         * 
         * @see GattListener#onGattWaitingReady()
         */
        @Override
        public final void onGattWaitingReady() {
            logger.d(TAG, "function = onGattWaitingReady");
            callback.onWaitingReady();
        }

        /**
         * Callback method triggered when the GATT MTU size changes.
         * 
         * @param gatt The GATT connection whose MTU size has changed.
         * @param mtu The new MTU size.
         * @param status The status of the operation.
         * 
         * @see GattListener#onGattMtuChanged(BluetoothGatt, int, int)
         */
        @Override
        public final void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            logger.d(TAG, "function = onGattMtuChanged: " + mtu);
            callback.onMtuChanged(mtu);
        }

        /**
         * Callback method invoked when there is a failure in the GATT service.
         * This method logs the failure, updates the state machine if necessary,
         * and notifies the registered callback listener.
         * 
         * @see GattListener#onGattFailed(BluetoothGatt, String, int)
         */
        @Override
        public final void onGattFailed(BluetoothGatt gatt, String operation, int status) {
            logger.d(TAG, "function = onGattFailed: " + status);
            // The same name check as the SPP listener: only CheckReadyState reacts to a failure by
            // leaving.
            if (getCurrentState().getName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(EVT_LINK_FAILED));
            }

            callback.onError(status);
        }

        /**
         * Callback method invoked when the GATT is ready to reconnect.
         * Keeps the previous address as the related address (if it differs), stores the
         * new address and sends a connect message.
         *
         * @param bdAddr the Bluetooth device address of the target device
         * 
         * @see GattListener#onGattReadyToReconnect(String)
         */
        @Override
        public final void onGattReadyToReconnect(String bdAddr) {
            logger.d(TAG, "function = onGattReadyToReconnect");
            logger.d(TAG, "variable = mLinkParam.getLinkAddress(): " + linkParam.getAddress());
            logger.d(TAG, "variable = bdAddr: " + bdAddr);
            // A changed address keeps the old one as the related MAC before it is overwritten. The
            // comparison ignores case.
            if (!linkParam.getAddress().equalsIgnoreCase(bdAddr)) {
                linkParam.setRelatedMac(linkParam.getAddress());
            }
            linkParam.setAddress(bdAddr);
            sendMessage(obtainMessage(EVT_CONNECT));
        }

        @Override
        public final void onGattRemoteRssiRead(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public final void onGattTaskTimeout(BluetoothGatt gatt, String operation, int status) {
            logger.d(TAG, "function = onGattTaskTimeout: " + operation);
            // The fixed ERROR_GATT_TASK_TIMEOUT code is reported, not the status argument.
            callback.onError(ERROR_GATT_TASK_TIMEOUT);
        }

        @Override
        public final void onGattCharacteristicNotificationEnabled(BluetoothGatt gatt, BluetoothGattCharacteristic charateristic, boolean charaNotifEnable, int result) {
        }

        @Override
        public final void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.d(TAG, "function = onGattServicesDiscovered");
        }

        @Override
        public final void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logger.d(TAG, "function = onGattCharacteristicChanged");
            // The raw characteristic value is forwarded as received data.
            callback.onDataReceived(characteristic.getValue());
        }
    };


}
