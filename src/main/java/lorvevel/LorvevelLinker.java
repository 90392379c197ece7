/*
 * Keeps one Bluetooth session per device address and opens, closes and queries it by that address.
 * connect validates the address, lazily gets the system Bluetooth manager and adapter, on API 33
 * and up requests the LE Audio profile proxy once, then creates or reuses the session in
 * linkSessions, attaches the caller's listeners and starts it. connect, disconnect, isSessionReady
 * and isConnected run under one lock. The proxy handed to the inner listener backs
 * getLeAudioAddresses, and the BLE, SPP and renamed entry points delegate to these same methods.
 */
package lorvevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import host.BtLinkSession;
import host.Connection;
import host.HostStateListener;

import link.BleLink;
import link.SppLink;
import link.Transport;

import permission.PermissionUtil;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LorvevelLinker {
    public final Context context;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    /**
     * Sessions keyed by the validated address string; no method here removes entries, so a
     * disconnected session stays and is reused by the next connect for that address.
     */
    public HashMap<String, Connection> linkSessions;
    public LorvevelLogger logger;
    /**
     * Held by connect, disconnect, isSessionReady and isConnected; getSession, getLeAudioAddresses
     * and setSessionState do not take it.
     */
    public final Object lock = new Object();
    /**
     * Non-null from the proxy request until a callback lacking BLUETOOTH_CONNECT clears it;
     * connect checks it so only one request is outstanding.
     */
    public LeAudioServiceListener leAudioListener = null;
    public BluetoothLeAudio leAudio = null;

    /**
     * Stores only the context and an empty map; Bluetooth services are fetched on the first
     * connect.
     */
    public LorvevelLinker(Context appContext) {
        this.logger = LorvevelLogger.getInstance();
        this.logger.d("LorvevelLinker", "variable = Ver:3.10.0.5");
        this.context = appContext;
        this.linkSessions = new HashMap<>();
    }

    public final BtLinkSession connectBle(BleLink link, HashMap<String, HostStateListener> listenerMap) {
        return connect(link, listenerMap);
    }

    /**
     * Returns null when the address is invalid, the manager, adapter or device cannot be obtained,
     * or this address already has a connected session; otherwise the started session. listenerMap
     * must be non-null, since its entries are iterated.
     */
    public final BtLinkSession connect(Transport link, HashMap<String, HostStateListener> listenerMap) {
        this.logger.d("LorvevelLinker", "function = connect(), variable = bdAddr: " + link.getAddress() + "; linkType: " + link.getLinkType());
        synchronized (this.lock) {
            String bdAddr = link.getAddress();
            // checkBluetoothAddress accepts only the colon-separated uppercase hex form, so a
            // lowercase address is rejected here.
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                this.logger.e("LorvevelLinker", "error = not a valid Bluetooth address: " + bdAddr);
                return null;
            }
            // The manager is fetched once and cached; the adapter is re-read from it on every
            // call.
            if (this.bluetoothManager == null) {
                this.bluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth");
                if (this.bluetoothManager == null) {
                    this.logger.e("LorvevelLinker", "error = cannot obtain BluetoothManager.");
                    return null;
                }
            }
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            if (this.bluetoothAdapter == null) {
                this.logger.e("LorvevelLinker", "error = cannot obtain a BluetoothAdapter.");
                return null;
            }
            // 22 is BluetoothProfile.LE_AUDIO
            if (Build.VERSION.SDK_INT >= 33 && this.leAudio == null && this.leAudioListener == null) {
                // Requested only on API 33+ while no proxy is held or pending. The proxy arrives later
                // through the listener, so getLeAudioAddresses can still return null right after
                // this.
                this.leAudioListener = new LeAudioServiceListener();
                this.bluetoothAdapter.getProfileProxy(this.context, this.leAudioListener, 22);
            }
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(bdAddr);
            if (device == null) {
                this.logger.e("LorvevelLinker", "error = device not found.");
                return null;
            }
            // An absent address gets a new BtLinkSession; a stored but disconnected session is
            // reused; a connected one makes the call return null before any listener is added.
            Connection host = this.linkSessions.get(bdAddr);
            if (host == null) {
                this.logger.d("LorvevelLinker", "state = create a new host");
                host = new BtLinkSession(this.context, link);
                this.linkSessions.put(bdAddr, host);
            } else if (host != null && host.isConnected()) {
                this.logger.d("LorvevelLinker", "state = device is already connected: " + bdAddr);
                return null;
            }
            // Listeners are added whether the session is new or reused; handling of repeated keys
            // is left to addListener.
            for (Map.Entry<String, HostStateListener> entry : listenerMap.entrySet()) {
                host.addListener(entry.getKey(), entry.getValue());
            }
            // setLink also runs on reused sessions, so connect() uses the link from this call, not
            // the one the session was created with.
            host.setLink(link);
            host.connect();
            // The address is in the map by now, which setSessionState requires; disconnect later
            // clears this flag.
            setSessionState(bdAddr, true);
            // The cast holds for sessions stored by this method, which are BtLinkSession
            // instances.
            return (BtLinkSession) host;
        }
    }

    public final BtLinkSession connectSpp(SppLink link, HashMap<String, HostStateListener> listenerMap) {
        return connect(link, listenerMap);
    }

    /**
     * Clears the active flag first, so it stays cleared even if the session's disconnect returns
     * false; the session remains in the map. Invalid or unknown addresses return false.
     */
    public final boolean disconnect(String bdAddr) {
        synchronized (this.lock) {
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                this.logger.e("LorvevelLinker", "error = not a valid Bluetooth address: " + bdAddr);
                return false;
            } else if (this.linkSessions.containsKey(bdAddr)) {
                setSessionState(bdAddr, false);
                return this.linkSessions.get(bdAddr).disconnect();
            } else {
                this.logger.e("LorvevelLinker", "error = not a connected device: " + bdAddr);
                return false;
            }
        }
    }

    /**
     * Invalid and unknown addresses also give false, so false alone does not mean the session
     * exists but is not ready.
     */
    public final boolean isSessionReady(String bdAddr) {
        synchronized (this.lock) {
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                this.logger.e("LorvevelLinker", "error = not a valid Bluetooth address: " + bdAddr);
                return false;
            } else if (this.linkSessions.containsKey(bdAddr)) {
                return this.linkSessions.get(bdAddr).isReady();
            } else {
                this.logger.e("LorvevelLinker", "error = not a connected device: " + bdAddr);
                return false;
            }
        }
    }

    /**
     * Same lookup as isSessionReady; a stored session that has disconnected also gives false.
     */
    public final boolean isConnected(String bdAddr) {
        synchronized (this.lock) {
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                this.logger.e("LorvevelLinker", "error = not a valid Bluetooth address: " + bdAddr);
                return false;
            } else if (this.linkSessions.containsKey(bdAddr)) {
                return this.linkSessions.get(bdAddr).isConnected();
            } else {
                this.logger.e("LorvevelLinker", "error = not a connected device: " + bdAddr);
                return false;
            }
        }
    }

    /**
     * No validation and no lock; returns null for an address without a session.
     */
    public final Connection getSession(String bdAddr) {
        return this.linkSessions.get(bdAddr);
    }

    public final Context getAppContext() {
        return this.context;
    }

    /**
     * Returns null, never an empty array, when BLUETOOTH_CONNECT is not granted (any result other
     * than 0), the proxy is absent, or no LE Audio device is connected; otherwise one address per
     * connected device, in list order.
     */
    public final String[] getLeAudioAddresses() {
        this.logger.d("LorvevelLinker", "function = getLEADeviceAddress()");
        if (PermissionUtil.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") != 0) {
            return null;
        }
        BluetoothLeAudio bluetoothLeAudio = this.leAudio;
        List<BluetoothDevice> connected = bluetoothLeAudio == null ? null : bluetoothLeAudio.getConnectedDevices();
        if (connected == null || connected.size() == 0) {
            this.logger.d("LorvevelLinker", "warning = getLEADeviceAdddress() return null");
            return null;
        }
        int size = connected.size();
        String[] devices = new String[size];
        for (int i = 0; i < size; i++) {
            devices[i] = connected.get(i).getAddress();
        }
        return devices;
    }

    /**
     * bdAddr must already be in linkSessions, or get returns null and this throws
     * NullPointerException.
     */
    public final void setSessionState(String bdAddr, boolean isConnectActived) {
        this.linkSessions.get(bdAddr).setConnectActive(isConnectActived);
    }

    /* Other names the callers use for the methods above. */
    public final BtLinkSession connectGatt(BleLink link, HashMap<String, HostStateListener> listenerMap) { return connect(link, listenerMap); }
    public final BtLinkSession connectLe(BleLink link, HashMap<String, HostStateListener> listenerMap) { return connect(link, listenerMap); }
    public final BtLinkSession createGattSession(BleLink link, HashMap<String, HostStateListener> listenerMap) { return connect(link, listenerMap); }
    public final BtLinkSession openSession(BleLink link, HashMap<String, HostStateListener> listenerMap) { return connect(link, listenerMap); }
    public final BtLinkSession connectWithParams(SppLink link, HashMap<String, HostStateListener> listenerMap) { return connect(link, listenerMap); }
    public final BtLinkSession createSppSession(SppLink link, HashMap<String, HostStateListener> listenerMap) { return connect(link, listenerMap); }
    public final Connection getConnection(String bdAddr) { return getSession(bdAddr); }
    public final Connection getHost(String bdAddr) { return getSession(bdAddr); }
    public final Context getContext() { return getAppContext(); }
    /**
     * hasSession reports connection state via isConnected, so a stored but unconnected session
     * gives false.
     */
    public final boolean hasSession(String bdAddr) { return isConnected(bdAddr); }

    /**
     * Stores the LE Audio proxy requested in connect into the outer leAudio field; other profiles
     * are ignored.
     */
    public class LeAudioServiceListener implements BluetoothProfile.ServiceListener {
        public LeAudioServiceListener() {
        }

        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == 22) {
                // Without BLUETOOTH_CONNECT the proxy is closed, and leAudio stays null.
                if (PermissionUtil.checkSelfPermission(LorvevelLinker.this.context, "android.permission.BLUETOOTH_CONNECT") != 0) {
                    LorvevelLinker.this.bluetoothAdapter.closeProfileProxy(22, proxy);
                    // Clearing the listener lets a later connect request the proxy again.
                    LorvevelLinker.this.leAudioListener = null;
                    return;
                }
                LorvevelLinker.this.leAudio = (BluetoothLeAudio) proxy;
                // Only logs the addresses; getLeAudioAddresses queries the proxy afresh on each
                // call.
                List<BluetoothDevice> connectedDevices = LorvevelLinker.this.leAudio.getConnectedDevices();
                int maxNumberOfDevices = connectedDevices.size();
                for (int i = 0; i < maxNumberOfDevices; i++) {
                    LorvevelLinker.this.logger.d("LorvevelLinker", "LEA_ADDR=" + connectedDevices.get(i).getAddress());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(int profile) {
            // Clearing leAudio; the listener stays registered and gets the proxy again on reconnect.
            if (profile == 22) {
                LorvevelLinker.this.leAudio = null;
            }
        }
    }
}
