package host;

import android.content.Context;

import app.ble.gatt.BleGattManager;
import bluetooth.LinkType;
import link.Transport;
import lorvevel.command.DeviceCommand;
import lorvevel.statemachine.LorvevelCallback;
import lorvevel.statemachine.LorvevelStateMachine;
import spp.SppConnectionManager;

/**
 * A Connection over Bluetooth: SppConnectionManager for an SPP link, BleGattManager for a BLE
 * link, driven through a LorvevelStateMachine whose reports go to the state and packet listeners.
 */
public class BtLinkSession extends Connection implements LorvevelCallback {
    public final Context context;
    public Transport link;
    public DeviceCommand command;
    public LorvevelStateMachine stateMachine;
    public volatile boolean initialized;
    public boolean autoDetectEdrAddr;

    public BtLinkSession(Context context, Transport link) {
        this.context = context;
        setLink(link);
    }

    /** A link of another type gets a new driver and state machine. */
    @Override
    public final void setLink(Transport link) {
        if (command == null || link.getLinkType() != this.link.getLinkType()) {
            command = link.getLinkType() == LinkType.SPP ? new SppConnectionManager(context) : new BleGattManager(context);
            stateMachine = new LorvevelStateMachine("LorvevelStateMachine", command, this);
        }
        this.link = link;
    }

    @Override
    public final Transport getDevice() {
        return link;
    }

    @Override
    public final DeviceCommand getGattManager() {
        return command;
    }

    @Override
    public final void connect() {
        stateMachine.connect(link);
    }

    @Override
    public final void open(boolean autoDetectEdrAddr) {
        this.autoDetectEdrAddr = autoDetectEdrAddr;
    }

    @Override
    public final void init() {
        stateMachine.init();
    }

    @Override
    public final boolean disconnect() {
        return stateMachine.disconnect();
    }

    @Override
    public final void reconnect() {
        stateMachine.reconnect();
    }

    @Override
    public final boolean isConnected() {
        return stateMachine.isConnected();
    }

    @Override
    public final boolean isReady() {
        return stateMachine.isConnected() && initialized;
    }

    @Override
    public final boolean sendData(byte[] data) {
        return stateMachine.send(data);
    }

    @Override
    public final void onConnected() {
        initialized = false;
        clearReceived();
        for (HostStateListener l : stateListeners.values()) l.onHostConnected();
    }

    @Override
    public final void onDisconnected() {
        initialized = false;
        clearReceived();
        for (HostStateListener l : stateListeners.values()) l.onHostDisconnected();
    }

    @Override
    public final void onInitialized() {
        initialized = true;
        for (HostStateListener l : stateListeners.values()) l.onHostInitialized();
    }

    @Override
    public final void onError(int error) {
        for (HostStateListener l : stateListeners.values()) l.onHostError(error);
    }

    @Override
    public final void onWaitingReady() {
        for (HostStateListener l : stateListeners.values()) l.onHostWaitingConnectable();
    }

    @Override
    public final void onDataReceived(byte[] data) {
        receive(data);
    }

    @Override
    public final void onMtuChanged(int mtu) {
    }
}
