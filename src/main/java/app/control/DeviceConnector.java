/*
 * Runs the device connection lifecycle and the info reads that follow it. connect opens a BLE/LEA
 * or SPP session with mHostListener attached. When the host connects, the managers and queue are
 * reset and the session is initialized. Initialization starts a chain of reads through the common
 * control: chip name, then NVDM version for some chips, then device type, then device role for
 * earbuds over BLE or LEA. Each step's listener stores its result on the shared SdkManager and
 * queues the next step; the last step marks the chip initialized and reports status 1012. A failed
 * step reports an error status and disconnects. Status changes reach the registered listeners and
 * commonControl through notifyConnectionStatus, and mConnectionListeners doubles as the lock for
 * connect, disconnect and listener changes.
 */
package app.control;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import host.Connection;
import host.HostStateListener;
import link.BleLink;
import link.SppLink;
import lorvevel.LorvevelLinker;

public class DeviceConnector {

    // Member fields
    public String mTag = "LorvevelConnector";
    /**
     * Null until connect sets it. disconnect checks for null, but the host callbacks and
     * CommonController's constructor dereference it directly.
     */
    public LorvevelDevice mLorvevelDevice;
    /**
     * A concurrent queue, yet registration, removal and broadcast all also synchronize on it. So
     * listener changes never interleave with a status broadcast.
     */
    public ConcurrentLinkedQueue<ConnectionListener> mConnectionListeners;
    public LorvevelLogger lorvevelLogger = LorvevelLogger.getInstance();
    /**
     * Bitwise OR of the BLE, SPP and LEA protocol values.
     */
    public int mLinkFlags;
    public SdkManager mManager;
    public LorvevelLinker mConnectionFactory;
    // 1022: disconnected
    public int mCurrentStatus = 1022;
    /**
     * Set by setRetryOnDisconnect. It decides whether onHostDisconnected reconnects or destroys
     * the managers.
     */
    public boolean isRetryWhenDisConnected = false;

    //////////////////////////////////////////////////////
    // Interfaces
    //////////////////////////////////////////////////////
    public interface ConnectionListener {
        public void onStatusChanged(int status);
    }
    /**
     * Notified after every listener in mConnectionListeners, under the same lock.
     */
    public ConnectionListener commonControl;

    /**
     * Session callbacks that drive the lifecycle. They either start the read chain, run a role
     * check, or report a status.
     */
    public HostStateListener mHostListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            // The managers and the flow queue are reset before the session is initialized.
            // onHostInitialized later starts the chip name read that opens the info sequence.
            mManager.initManagers();
            mManager.initFlowQueue();
            mConnectionFactory.getSession(mLorvevelDevice.getTargetAddr()).init();
        }
        @Override
        public void onHostInitialized() {
            // chipListener starts the chain. Each later step is queued only from the previous
            // step's success.
            mManager.getCommonControl().getChipName(chipListener);
        }
        @Override
        public void onHostDisconnected() {
            setConnectionStatus(1022); // disconnected
            // When retrying, the managers are kept for the reconnect; onHostConnected resets them
            // again on the next connection.
            if (isRetryWhenDisConnected)
                mConnectionFactory.getSession(mLorvevelDevice.getTargetAddr()).reconnect();
            else
                mManager.destroyManagers();
        }
        @Override
        public void onHostError(int errorCode) {
            lorvevelLogger.e(mTag,"function = onHostError: " + errorCode);
            // For LEA earbuds with error 3031, the connection status is left alone and a role
            // check decides instead. roleCheckListener disconnects unless the role is 0x40. Any
            // other error, protocol or device type reports 1031.
            if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA &&
                    mManager.deviceType == DeviceType.EARBUDS &&
                    errorCode == 3031) {
                // 1001: waiting connectable
                if (mCurrentStatus != 1001) {
                    // While the status is 1001, the error is only logged, with no role check and
                    // no status change.
                    lorvevelLogger.d(mTag, "state = check device role");
                    mManager.getCommonControl().getDeviceRole(roleCheckListener);
                } else {
                    lorvevelLogger.d(mTag, "variable = mCurrentStatus is WAITING_CONNECTABLE");
                }
            } else {
                setConnectionStatus(1031); // connection failed
            }
        }

        @Override
        public void onHostWaitingConnectable() {
            setConnectionStatus(1001); // waiting connectable
        }
    };
    /**
     * Classifies the chip from its upper-cased name, stores name and type on the manager, and
     * queues the next read. A failed read reports 1032 and disconnects.
     */
    public LorvevelDeviceListener chipListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            boolean isNvdmVersionRequired = true;
            if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                // Upper-casing makes the name tests below case-insensitive. Non-String content
                // would throw a ClassCastException here, which dispatchRead's catch logs.
                String name = ((String)msg.getMsgContent()).toUpperCase();
                mManager.chipName = name;
                lorvevelLogger.d(mTag, String.format("variable = ChipName = %s", name));
                // Test order matters. Every name that passes the first test also passes the
                // second, so the first must be checked first. Likewise, a name starting with the
                // third branch's MT prefix never reaches the broader MT test in the fourth branch.
                if (name.contains("AB1562E")) {
                    mManager.chipType = ChipType.AB1562E;
                    isNvdmVersionRequired = false;
                } else if (name.contains("AB1562")) {
                    mManager.chipType = ChipType.AB1562;
                    isNvdmVersionRequired = false;
                } else if (name.startsWith("AB158") || name.startsWith("MT283")) {
                    if (name.contains("DUAL_CHIP"))
                        mManager.chipType = ChipType.AB158x_DUAL;
                    else
                        mManager.chipType = ChipType.AB158x;
                    isNvdmVersionRequired = false;
                } else if (name.contains("AB1565") || name.contains("AB1568") || name.startsWith("MT")) {
                    if (name.contains("AB1565") && name.contains("DUAL_CHIP"))
                        mManager.chipType = ChipType.AB1565_DUAL;
                    else if (name.contains("AB1568") && name.contains("DUAL_CHIP"))
                        mManager.chipType = ChipType.AB1568_DUAL;
                    else
                        mManager.chipType = ChipType.AB1568;
                } else if (name.startsWith("AB157")) {
                    if (name.contains("DUAL_CHIP"))
                        mManager.chipType = ChipType.AB157x_DUAL;
                    else
                        mManager.chipType = ChipType.AB157x;
                    isNvdmVersionRequired = false;
                } else {
                    mManager.chipType = ChipType.AB155x;
                    isNvdmVersionRequired = false;
                }

                if (isNvdmVersionRequired)
                    mManager.getCommonControl().getNvdmVersion(nvdmListener);
                else
                    mManager.getCommonControl().getDeviceType(deviceTypeListener);

            } else {
                setConnectionStatus(1032); // reading device info failed
                disconnect();
            }

        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {}
    };

    /**
     * Keeps mManager.isPartnerExisting in step with the TWS status read queued at the end of the
     * chain.
     */
    public LorvevelDeviceListener twsStatusListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                // On failure the previous isPartnerExisting is kept.
                mManager.isPartnerExisting = (Boolean)msg.getMsgContent();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {}
    };

    /**
     * Final step for everything except earbuds over BLE or LEA. It relies on mManager.chipName,
     * which chipListener sets before this read is queued in the chain. A failed read reports 1032
     * and disconnects.
     */
    public LorvevelDeviceListener deviceTypeListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                // Set mManager.deviceType
                if (mManager.chipName.toUpperCase().contains("SPEAKER")) {
                    mManager.deviceType = DeviceType.SPEAKER;
                } else if (mManager.chipName.toUpperCase().contains("DONGLE")) {
                    mManager.deviceType = DeviceType.DONGLE;
                } else {
                    // Otherwise the content is the DeviceType chosen by CommonController's device
                    // type handler.
                    mManager.deviceType = (DeviceType) msg.getMsgContent();
                }

                lorvevelLogger.d(mTag, String.format("variable = ChipType = %s; DeviceType = %s",
                        mManager.getChipType().getName(), mManager.getDeviceType().getName()));

                // Over BLE or LEA, earbuds still need a role check before they count as connected.
                // Earbuds over SPP, and every other type, are connected right away.
                if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA ||
                        mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {

                    if (mManager.deviceType == DeviceType.EARBUDS) {
                        mManager.getCommonControl().getDeviceRole(roleListener);
                    } else {
                        mManager.mIsChipInitialized = true;
                        setConnectionStatus(1012); // connected
                        if (mManager.getDeviceControl() != null) {
                            // Only the listed chip types also request the audio feature
                            // capability, with no listener. Other types go straight to the TWS
                            // status read.
                            switch (mManager.chipType) {
                                case AB157x:
                                case AB158x:
                                case AB1565_DUAL_V3:
                                case AB1568_DUAL_V3:
                                case AB158x_DUAL:
                                case AB1568_V3:
                                    mManager.getDeviceControl().getAudioFeatureCapability(null);
                                    break;
                            }
                            mManager.getDeviceControl().getTwsConnectStatus(twsStatusListener);
                        }
                    }
                } else {
                    mManager.mIsChipInitialized = true;
                    setConnectionStatus(1012); // connected
                    if (mManager.getDeviceControl() != null) {
                        switch (mManager.chipType) {
                            case AB157x:
                            case AB158x:
                            case AB1565_DUAL_V3:
                            case AB1568_DUAL_V3:
                            case AB158x_DUAL:
                            case AB1568_V3:
                                mManager.getDeviceControl().getAudioFeatureCapability(null);
                                break;
                        }
                        mManager.getDeviceControl().getTwsConnectStatus(twsStatusListener);
                    }
                }
            } else {
                setConnectionStatus(1032); // reading device info failed
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {}
    };

    /**
     * Last step for earbuds over BLE or LEA. Role 0x40 completes the connection the same way as
     * the non-earbud path. Any other role, or a failed read, reports 1033 and disconnects.
     */
    public LorvevelDeviceListener roleListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                // The content is the raw role byte from CommonController. %d prints it as signed,
                // so values above 0x7F are logged as negative numbers.
                byte deviceRole = (byte)msg.getMsgContent();
                lorvevelLogger.d(mTag, String.format("variable = Role (%d)", deviceRole));
                if (deviceRole == 0x40) {
                    mManager.mIsChipInitialized = true;
                    setConnectionStatus(1012); // connected
                    if (mManager.getDeviceControl() != null) {
                        switch (mManager.chipType) {
                            case AB157x:
                            case AB158x:
                            case AB1565_DUAL_V3:
                            case AB1568_DUAL_V3:
                            case AB158x_DUAL:
                            case AB1568_V3:
                                mManager.getDeviceControl().getAudioFeatureCapability(null);
                                break;
                        }
                        mManager.getDeviceControl().getTwsConnectStatus(twsStatusListener);
                    }
                } else {
                    setConnectionStatus(1033); // device role check failed
                    disconnect();
                }
            } else {
                setConnectionStatus(1033); // device role check failed
                disconnect();
            }
        }
        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {}
    };

    /**
     * Used after connection: from TWS or partner events through checkDeviceRole, and from host
     * error 3031. Role 0x40 leaves the connection as it is. Anything else, including a failed
     * read, reports 1033 and disconnects.
     */
    public LorvevelDeviceListener roleCheckListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                byte deviceRole = (byte)msg.getMsgContent();
                lorvevelLogger.d(mTag, String.format("variable = Role (%d)", deviceRole));
                if (deviceRole == 0x40) {
                    return;
                }
            }

            setConnectionStatus(1033); // device role check failed
            disconnect();
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {}
    };

    /**
     * Reached only for chips classified in chipListener's fourth branch. A version above 0x01
     * upgrades the three listed types to their V3 forms. For example, version 2 turns AB1568 into
     * AB1568_V3, while version 1 leaves it unchanged. The comparison is on a signed byte, so 0x80
     * and above do not count as greater. Either way, the chain continues with the device type
     * read.
     */
    public LorvevelDeviceListener nvdmListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            if (status == LorvevelStatusCode.STATUS_SUCCESS) {
                byte nvdmVersion = (byte)msg.getMsgContent();
                lorvevelLogger.d(mTag, String.format("variable = NvdmVersion: %s", nvdmVersion));
                if (nvdmVersion > 0x01) {
                    if (mManager.chipType == ChipType.AB1568)
                        mManager.chipType = ChipType.AB1568_V3;
                    else if (mManager.chipType == ChipType.AB1565_DUAL)
                        mManager.chipType = ChipType.AB1565_DUAL_V3;
                    else if (mManager.chipType == ChipType.AB1568_DUAL)
                        mManager.chipType = ChipType.AB1568_DUAL_V3;
                }
                mManager.getCommonControl().getDeviceType(deviceTypeListener);

            } else {
                setConnectionStatus(1032); // reading device info failed
                disconnect();
            }

        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {}
    };

    // Constructor
    public DeviceConnector(SdkManager manager, Context context) {
        // Only prepares the connection factory and an empty listener queue. No device is set until
        // connect.
        mManager = manager;
        mConnectionFactory = new LorvevelLinker(context);
        mLinkFlags = ConnectionProtocol.PROTOCOL_BLE.getValue() |
                ConnectionProtocol.PROTOCOL_SPP.getValue() |
                ConnectionProtocol.PROTOCOL_LEA.getValue();

        mConnectionListeners = new ConcurrentLinkedQueue<ConnectionListener>();
    }

    ///////////////////////////////////////////////////////////////
    // Notify / Callback
    ///////////////////////////////////////////////////////////////
    public final void notifyConnectionStatus(int status) {
        lorvevelLogger.d(mTag, "function = notifyConnectionStatus: " + status);
        // Stored before the broadcast, so onHostError sees the latest state, for example 1001,
        // which skips the role check.
        mCurrentStatus = status;

        // Listeners are called while this lock is held. A listener that calls connect or
        // disconnect re-enters the same monitor on the same thread, which Java allows.
        synchronized (mConnectionListeners) {
            for (ConnectionListener listener : mConnectionListeners) {
                listener.onStatusChanged(status);
            }
            if (commonControl != null)
                commonControl.onStatusChanged(status);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Getters, Setters
    ///////////////////////////////////////////////////////////////
    public final LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }
    public final LorvevelLinker getConnectionFactory() {
        return mConnectionFactory;
    }
    private void setConnectionStatus(int status) {
        notifyConnectionStatus(status);
    }

    ///////////////////////////////////////////////////////////////
    // Availability Check
    ///////////////////////////////////////////////////////////////
    public void checkDeviceRole() {
        lorvevelLogger.e(mTag, "function = checkDeviceRole");
        // The role check runs only for earbuds over LEA or BLE; for any other device this method
        // does nothing.
        if ((mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA ||
                mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) &&
                mManager.deviceType == DeviceType.EARBUDS) {
            lorvevelLogger.d(mTag, "state = check device role");
            mManager.getCommonControl().getDeviceRole(roleCheckListener);
        }
    }

    /**
     * Both partner-side events trigger the same role check.
     */
    public void onTwsConnected() { checkDeviceRole(); }
    public void onPartnerConnected() { checkDeviceRole(); }

    ///////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////
    public final void registerConnectionListener(ConnectionListener listener) {
        lorvevelLogger.d(mTag, "function = registerConnectionListener()");
        synchronized (mConnectionListeners) {
            // The contains check stops a listener from being registered twice, so each one gets a
            // single callback per status change.
            if (!mConnectionListeners.contains(listener)) {
                mConnectionListeners.add(listener);
            }
        }
    }
    public final void unregisterConnectionListener(ConnectionListener listener) {
        lorvevelLogger.d(mTag, "function = unregisterConnectionListener()");
        synchronized (mConnectionListeners) {
            if (mConnectionListeners.contains(listener)) {
                mConnectionListeners.remove(listener);
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    // Connect / Disconnect
    ///////////////////////////////////////////////////////////////
    public final void connect(LorvevelDevice device, ConnectionUUID uuid) {
        lorvevelLogger.d(mTag, "function = connect(): " + device.getTargetAddr());
        Connection mSession = null;

        // Reports 1011 and stores the device before the UUID checks. A missing UUID returns
        // without opening a session.
        synchronized (mConnectionListeners) {
            notifyConnectionStatus(1011); // connecting
            mLorvevelDevice = device;

            boolean isAutoDetectEdrAddr = false;

            HashMap<String, HostStateListener> listenerList = new HashMap<String, HostStateListener>();
            // mHostListener is registered under mTag, so this session's lifecycle callbacks come
            // back to this connector.
            listenerList.put(mTag, mHostListener);

            if ((device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) ||
                    (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA)) {
                lorvevelLogger.d(mTag, "state = " + device.getPreferredProtocol().getName());

                // BLE and LEA need service, Tx and Rx UUIDs, while SPP needs only the SPP UUID.
                if (uuid.getBleServiceUUID() == null) {
                    lorvevelLogger.d(mTag, "error = BLE Service UUID is null");
                    return;
                }
                if (uuid.getBleTxUUID() == null) {
                    lorvevelLogger.d(mTag, "error = BLE Tx UUID is null");
                    return;
                }
                if (uuid.getBleRxUUID() == null) {
                    lorvevelLogger.d(mTag, "error = BLE Rx UUID is null");
                    return;
                }
                BleLink bleLink = new BleLink(device.getTargetAddr(), uuid.getBleServiceUUID(), uuid.getBleTxUUID(), uuid.getBleRxUUID());
                bleLink.setRelatedMac(device.getRelatedDeviceMAC());
                mSession = mConnectionFactory.connectBle(bleLink, listenerList);

            } else {
                lorvevelLogger.d(mTag, "state = PROTOCOL_SPP");
                if (uuid.getSppUUID() == null) {
                    lorvevelLogger.d(mTag, "error = SPP UUID is null");
                    return;
                }
                SppLink sppLink = new SppLink(device.getTargetAddr(), uuid.getSppUUID());
                mSession = mConnectionFactory.connectWithParams(sppLink, listenerList);
            }
            // Opened inside the lock; isAutoDetectEdrAddr is false on every path here.
            mSession.open(isAutoDetectEdrAddr);
        }
    }

    public final void disconnect() {
        lorvevelLogger.d(mTag, "function = disconnect()");
        synchronized (mConnectionListeners) {
            // With no prior connect there is no address, so the call only logs.
            if (mLorvevelDevice == null) {
                lorvevelLogger.d(mTag, "state = mLorvevelDevice is null");
            } else {
                // 1021 is reported before the factory call. onHostDisconnected reports 1022 when
                // the session ends.
                notifyConnectionStatus(1021); // disconnecting
                mConnectionFactory.disconnect(mLorvevelDevice.getTargetAddr());
            }
        }
    }
    /**
     * Read at the next onHostDisconnected, so it can be changed while a connection is up.
     */
    public final void setRetryOnDisconnect(boolean isRetryWhenDisConnected) {
        this.isRetryWhenDisConnected = isRetryWhenDisConnected;
    }

}
