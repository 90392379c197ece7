/*
 * Drives a Bluetooth RFCOMM link and a readiness check for the same device. open connects a
 * socket, and init opens its streams and starts a reader thread that passes received bytes to the
 * listener registry. write sends under a shared lock, and close stops the reader and tears the
 * socket down. startCheckConnectable schedules a repeating task that asks the A2DP profile proxy
 * for the device's state. A CONNECTED state, from the proxy or from a broadcast, stops that check
 * and after a delay reports ready and arms a one-shot stable timer that resets the error counter.
 */
package spp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import lorvevel.command.DeviceCommand;

import util.ByteUtils;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.liblogger.LorvevelLoggerMgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import link.SppLink;
import link.Transport;

/**
 * Manages one RFCOMM (SPP) link to the device in deviceConfig. It also runs a periodic check that
 * waits for that device's A2DP profile to connect before it reports ready. init only succeeds
 * after open has connected.
 */
public class SppConnectionManager extends DeviceCommand {
    private static final String TAG = "LorvevelSPP";
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothSocket socket = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Set true only after connect returns in doConnect; cleared on every failure path and by
     * doDisconnect. volatile so isConnected reads the latest value from any thread.
     */
    public volatile boolean connected;
    public ConnectedThread connectedThread;
    public Timer checkTimer;
    public TimerTask checkTask;
    /**
     * Static, so every instance shares it; set when the A2DP profile service connects, and cleared
     * after each state check or when the service disconnects, so the next check task asks for a
     * fresh proxy.
     */
    public static BluetoothA2dp a2dpProxy = null;
    public Context context;
    public SppLink deviceConfig;
    public Handler handler = new Handler(Looper.getMainLooper());
    public static A2dpServiceListener a2dpListener;
    /**
     * Guards the socket, streams, timers and error counter; open and close also hold the instance
     * monitor, always taken before this lock.
     */
    public Object lock = new Object();
    /**
     * Serves both as the check interval and as half the stable timer delay: 6000 ms gives a check
     * every 6 s and a 12 s stable timer.
     */
    public int periodMs = 6000;
    /**
     * The counter rises once per check run. Starting from 0, runs 1 to 40 bring it to 40, and run
     * 41, about 246 s after the check starts, reports a timeout.
     */
    public int maxProfileChecks = 40;
    public int delayMsToNotifyConnectable = 2000;
    /**
     * Shared by startCheckConnectable, CheckConnectableTask and StableTimerTask. It is cleared to 0 on a check
     * timeout or when the stable timer fires.
     */
    public int connectionErrorCounter = 0;
    public ListenerRegistry callbacks = new ListenerRegistry();
    public Timer stableTimer;
    public TimerTask stableTask;
    public BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")){
                // The state defaults to 0 when the extra is missing; 1 and 2 match the profile's
                // CONNECTING and CONNECTED values that are logged below.
                int i = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                logger.d("LorvevelSPP", "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                logger.d("LorvevelSPP", "variable = state: " + i);
                BluetoothDevice bluetoothdevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Broadcasts that arrive before open sets deviceConfig, or that are for another
                // address, are ignored.
                if(bluetoothdevice != null && deviceConfig != null) {
                    logger.d("LorvevelSPP", "variable = BDA: " + bluetoothdevice.getAddress());
                    // Addresses are compared ignoring case, so upper- and lower-case forms of one
                    // address both match.
                    if (!bluetoothdevice.getAddress().equalsIgnoreCase(deviceConfig.getAddress()))
                        return;
                    if (i == 1){
                        logger.d("LorvevelSPP", "state = BluetoothA2dp STATE_CONNECTING");
                    } else if (i == 2) {
                        logger.d("LorvevelSPP", "state = BluetoothA2dp STATE_CONNECTED");
                        doPostActionOfA2dpConnected();
                    }
                }
            }
        }
    };
    public BluetoothServerSocket serverSocket = null;


    public SppConnectionManager(Context context) {
        this.context = context;

        // May be null on hardware without Bluetooth; open fetches the adapter again and checks
        // it.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            // Failure is only logged; the periodic check can then still see the A2DP connection
            // through the profile proxy.
            this.context.registerReceiver(this.a2dpReceiver, filter);

        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Runs on the main looper: asks a2dpProxy for the device's state, starts the post-connect step
     * on CONNECTED, then closes and drops the proxy so that the next check task requests a new
     * one. The 100 ms sleep blocks the main thread.
     */
    public final void checkA2dpState(final String address) {
        logger.d("LorvevelSPP", "function = checkA2dpState(" + address + ")");
        handler.post(new Runnable() {
            @Override
            public final void run() {
                int i= 0;
                try {
                    BluetoothDevice bluetoothdevice = bluetoothAdapter.getRemoteDevice(address);
                    // If a2dpProxy was cleared before this runnable ran, the call throws. The
                    // throw is caught and logged, and the proxy is left unclosed.
                    i = a2dpProxy.getConnectionState(bluetoothdevice);

                    if (i == 2){
                        logger.d("LorvevelSPP", "state = A2DP profile of " + address + ": CONNECTED");
                        doPostActionOfA2dpConnected();
                    } else {
                        logger.d("LorvevelSPP", "state = A2DP profile of " + address + ": " + i);
                    }

                    Thread.sleep(100);

                    logger.d("LorvevelSPP", "state = closeProfileProxy");
                    bluetoothAdapter.closeProfileProxy(2, a2dpProxy);
                    a2dpProxy = null;

                } catch (Exception exc) {
                    logger.e(exc);
                }
            }
        });
    }

    /**
     * Returns null when the socket cannot be created; doConnect's connect call then throws, which
     * it reports as 2004.
     */
    public final BluetoothSocket createRfcommSocket(BluetoothDevice device) {
        logger.d("LorvevelSPP", "function = createRfcomm: " + deviceConfig.getSppUuid().toString());
        BluetoothSocket rfcommSocket = null;
        try {
            rfcommSocket = device.createRfcommSocketToServiceRecord(deviceConfig.getSppUuid());
        } catch (Exception ex) {
            logger.e(ex);
        }
        return rfcommSocket;
    };

    /**
     * Blocks in connect() while holding lock, so write, close and the timers wait until it
     * returns. Returns 0 on success, or 2004 on any failure with connected left false.
     */
    public final int doConnect(BluetoothDevice device) {
        logger.d("LorvevelSPP", "function = doConnect, variable = " + device.getAddress());
        synchronized (this.lock) {
            try {
                this.socket = createRfcommSocket(device);


                this.socket.connect();
                this.connected = true;

                // notifyConnected is posted to the main looper, so listeners run on the main
                // thread after lock has been released.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        callbacks.notifyConnected();
                    }
                }, 1L);
            } catch (IOException ex) {
                logger.e(ex);
                this.connected = false;
                return 2004;
            } catch (Exception ex) {
                logger.e(ex);
                this.connected = false;
                return 2004;
            }

        }
        return 0;
    }


    // Opens the SPP connection to the address of the given link
    @Override
    public final synchronized int open(Transport transport) {
        // The logger and deviceConfig are replaced before any check runs, so even a failing open
        // changes both. The adapter is fetched again here and not taken from the constructor.
        logger.d(TAG, "function = open: " + transport.getAddress());

        logger = LorvevelLoggerMgr.getInstance().getLogger(transport.getAddress());
        // The cast throws for a transport that is not an SppLink.
        this.deviceConfig = (SppLink) transport;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        int status = 0;
        if ((this.bluetoothAdapter == null) || (transport.getAddress() == null)) {
            logger.e(TAG, "error = BluetoothAdapter not initialized or invalid parameter.");
            status = 2002;
        } else if (!this.bluetoothAdapter.isEnabled()) {
            logger.e(TAG, "error = mBluetoothAdapter is not enable.");
            status = 2002;
        } else {
            BluetoothDevice bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(transport.getAddress());
            if (bluetoothDevice == null) {
                logger.e(TAG, "error = Device not found.");
                status = 2002;
            } else {
                // SPP device connect
                status = doConnect(bluetoothDevice);
            }
        }
        return status;
    }


    /**
     * Takes the socket's streams and starts a reader thread, which cancels any earlier one, then
     * posts notifyInitDone to the main looper. Any exception returns 2004 and clears connected.
     */
    public final int doInit(BluetoothDevice device) {
        logger.d("LorvevelSPP", "function = doInit()");

        synchronized (this.lock) {
            try {
                this.outputStream = this.socket.getOutputStream();
                this.inputStream = this.socket.getInputStream();

                startConnectedThread(device.getAddress());

                this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        callbacks.notifyInitDone();
                    }
                }, 1L);

            } catch (IOException ex) {
                logger.e(ex);
                this.connected = false;
                return 2004;
            } catch (Exception ex) {
                logger.e(ex);
                this.connected = false;
                return 2004;
            }

        }
        return 0;
    }


    /**
     * Reports ready at most once per connectable check. It stops the check under lock, then posts
     * to the main looper with a delay of delayMsToNotifyConnectable (2000 ms by default). After
     * that it notifies ready and starts the stable timer. If the check had already stopped,
     * nothing happens.
     */
    public final void doPostActionOfA2dpConnected() {
        logger.d("LorvevelSPP", "function = doPostActionOfA2dpConnected()");
        int i = 0;
        synchronized (this.lock) {
            // Only act when the connectable check is still running
            if (this.checkTimer != null) {
                stopCheckConnectable();
                i = 1;
            }
        }
        // Both the A2DP broadcast and checkA2dpState can reach here; whichever takes lock first
        // stops the check, so the second finds checkTimer null and does nothing.
        if (i != 0) {
            logger.d("LorvevelSPP", "variable = DELAY_MS_TO_NOTIFY_CONNECTABLE: " + delayMsToNotifyConnectable);
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    callbacks.notifyReady();
                    startStableConnectionTimer();
                }
            }, delayMsToNotifyConnectable);
        }
        return;
    }

    /**
     * Blocks until data arrives. Each read takes at most 2000 bytes and hands listeners a copy
     * trimmed to the count, so 7 bytes read give a 7-byte array. A result of 0 notifies nothing;
     * -1, the end of the stream, throws IOException, so the reader closes the link.
     */
    public final void readData() throws IOException {
        // A fresh 2000-byte buffer is allocated on every call, so the copies given to listeners
        // never share storage.
        byte[] arrayData = new byte[2000];
        int i = this.inputStream.read(arrayData);
        if (i < 0) {
            throw new IOException("end of stream");
        }
        if (i > 0) {
            byte[] received = new byte[i];
            System.arraycopy(arrayData, 0, received, 0, i);
            this.logger.d("LorvevelSPP", "recv = " + ByteUtils.toHexString(received));
            this.callbacks.notifyData(received);
        }
    }

    public final boolean isConnected(){
        return this.connected;
    }

    /**
     * At most one reader is current; an old reader that later fails finds it is no longer
     * connectedThread and does not close the link that replaced it.
     */
    public final void startConnectedThread(String address) {
        stopConnectedThread();
        this.connectedThread = new ConnectedThread();
        this.connectedThread.address = address;
        this.connectedThread.start();
        return;
    }

    @Override
    public final void stopCheckConnectable(){
        this.logger.d("LorvevelSPP", "function = stopCheckConnectable()");
        synchronized (this.lock) {
            if (this.checkTimer != null) {
                this.checkTimer.cancel();
                this.checkTimer = null;
            }
            if (this.checkTask != null) {
                this.checkTask.cancel();
                this.checkTask = null;
            }
        }
        return;
    }
    /**
     * cancel only clears the reader's flag. A read that is already blocked ends when doDisconnect
     * closes the stream.
     */
    @Override
    public final synchronized int close() {
        this.logger.d("LorvevelSPP", "function = close()");
        synchronized (this.lock) {

            // connectedThread is cleared before the streams close, so the reader's resulting
            // IOException sees it was replaced and skips its own close.
            stopConnectedThread();
            return doDisconnect();
        }
    }
    /**
     * Does not wait for the thread to finish; the reader may still be blocked in read when this
     * returns.
     */
    public final void stopConnectedThread() {
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        return;
    }

    public final void registerListener(String key, ConnectionListener listener) {
        this.callbacks.register(key, listener);
    }

    /**
     * Needs deviceConfig from open. Returns 2003 unless the socket is connected; otherwise
     * returns the result of doInit.
     */
    @Override
    public final int init(){
        BluetoothDevice bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(deviceConfig.getAddress());
        if(bluetoothDevice == null){
            logger.e(TAG, "error = Device not found.");
            return 2003;
        }
        if(isConnected()){
            return doInit(bluetoothDevice);
        }
        this.logger.e(TAG, "error = device not connected.");
        return 2003;
    }


    @Override
    public final void startCheckConnectable() {
        // Any running check is cancelled before a new one is scheduled, so only one
        // CheckConnectableTask is meant to be live at a time.
        logger.d("LorvevelSPP", "function = startCheckConnectable");
        synchronized (this.lock) {
            //To stop the pending timer
            if (this.checkTimer != null) {
                this.checkTimer.cancel();
                this.checkTimer = null;
            }
            if (this.checkTask != null) {
                this.checkTask.cancel();
                this.checkTask = null;
            }

            // A stable timer still set means ready was reported less than 2*periodMs ago (12 s by
            // default), so restarting the check in that window counts as an error.
            if(this.stableTimer != null) {
                logger.d("LorvevelSPP", "variable = mConnectionErrorCounter: " + connectionErrorCounter);
                connectionErrorCounter++;

            }

            // Once the counter reaches maxProfileChecks, no check is scheduled: listeners get
            // error 2002 and the counter goes back to 0.
            if (connectionErrorCounter < maxProfileChecks) {
                callbacks.notifyCheckStart();
                this.checkTask = new CheckConnectableTask();
                this.checkTimer = new Timer();
                // The first run comes one period after the start, then the task repeats every
                // periodMs with fixed-delay timing.
                this.checkTimer.schedule(this.checkTask, this.periodMs, this.periodMs);
            } else {
                callbacks.notifyError(2002);
                connectionErrorCounter = 0;
            }
        }
    }

    public final void startStableConnectionTimer() {
        logger.d("LorvevelSPP", "function = startStableConnectionTimer");
        synchronized (lock) {
            stopStableConnectionTimer();
            // A daemon timer, unlike checkTimer, so it does not keep the process's JVM alive on
            // its own.
            stableTimer = new Timer(true);
            stableTask = new StableTimerTask();
            // periodMs * 2L is computed as a long: the default 6000 gives a 12000 ms one-shot.
            stableTimer.schedule(stableTask, periodMs * 2L);
        }
    }

    public final void stopStableConnectionTimer() {
        logger.d("LorvevelSPP", "function = stopStableConnectionTimer");
        synchronized (lock) {
            if (stableTimer != null) {
                stableTimer.cancel();
                stableTimer = null;
            }
            if (stableTask != null) {
                stableTask.cancel();
                stableTask = null;
            }
        }
    }

    /**
     * Writes under lock, so a write never interleaves with connect or disconnect. Returns 1 on any
     * failure, including a call before init has opened the stream, and 0 otherwise.
     */
    @Override
    public final int write(byte[] data) {
        synchronized (lock) {
            try {
                logger.d("LorvevelSPP", "write = " + ByteUtils.toHexString(data));
                outputStream.write(data);
            } catch (Exception e) {
                logger.e(e);
                return 1;
            }
        }
        return 0;
    }


    /**
     * Receives the A2DP proxy requested by CheckConnectableTask; profile 2 is A2DP, and a
     * connected proxy triggers an immediate state check.
     */
    public class A2dpServiceListener
            implements BluetoothProfile.ServiceListener
    {
        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
            logger.d(TAG, "function = onServiceConnected, variable = profile is " + profile);
            if (profile == 2) {
                a2dpProxy = (BluetoothA2dp)proxy;
                checkA2dpState(deviceConfig.getAddress());
            }
        }

        @Override
        public final void onServiceDisconnected(int profile)
        {
            logger.d(TAG, "function = onServiceDisconnected, variable = profile is " + profile);
            if (profile == 2) {
                a2dpProxy = null;
            }
        }
    }

    public class CheckConnectableTask extends TimerTask
    {
        @Override
        public final void run() {
            String s = "";
            if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {
                logger.d(TAG, "variable = PERIOD_MS_TO_CHECK_PROFILE: " + periodMs);
                logger.d(TAG, "variable = MAX_COUNT_OF_PROFILE_CHECK: " + maxProfileChecks);
                logger.d(TAG, "variable = mConnectionErrorCounter: " + connectionErrorCounter);
                if (connectionErrorCounter >= maxProfileChecks) {
                    logger.d(TAG, "state = Check Connectable Timeout!!");
                    stopCheckConnectable();
                    callbacks.notifyError(2002);
                    connectionErrorCounter = 0;
                    return;
                }
                // The scan mode is only logged; a value other than the three listed leaves the
                // label with nothing after it.
                switch (bluetoothAdapter.getScanMode()) {
                    case 20:
                        s = "SCAN_MODE_NONE";
                        break;
                    case 21:
                        s = "SCAN_MODE_CONNECTABLE";
                        break;
                    case 23:
                        s = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                }

                logger.d(TAG, "variable = BluetoothAdapter scanMode: " + s);
                synchronized (lock) {
                    // The timeout test above reads the counter before this increment, so the run
                    // that reaches maxProfileChecks still checks A2DP, and the next run reports
                    // the timeout.
                    connectionErrorCounter += 1;
                }
                // Without a proxy, one is requested asynchronously and A2dpServiceListener runs
                // the state check when it arrives. Otherwise the existing proxy is reused
                // directly.
                if (a2dpProxy == null) {

                    logger.d(TAG, "state = getProfileProxy: A2DP");
                    a2dpListener = new A2dpServiceListener();
                    bluetoothAdapter.getProfileProxy(context, a2dpListener, 2);
                } else {
                    checkA2dpState(deviceConfig.getAddress());
                }
            }
        }
    }
    /**
     * Reader loop; running is volatile so cancel from another thread is seen at the next loop
     * test.
     */
    public class ConnectedThread extends Thread {
        public String address;
        public volatile boolean running = true;

        public ConnectedThread() {
        }

        public final void cancel() {
            this.running = false;
            logger.d("LorvevelSPP", "state = ConnectedThread cancel");
        }

        @Override
        public final void run() {
            logger.d("LorvevelSPP", "state = ConnectedThread running");

            while (this.running) {
                try {
                    if (SppConnectionManager.this.socket != null) {
                        SppConnectionManager.this.readData();
                    }
                } catch (IOException ex) {
                    if (this.running) {
                        logger.d("LorvevelSPP", "state = Connected thread IO exec: " + ex.getMessage());
                    } else {
                        logger.d("LorvevelSPP", "state = Connected thread IO exec: " + ex.getMessage() + "--by user");
                    }
                    // The instance monitor is taken before lock, in the same order close uses, so
                    // this thread and a caller of close cannot each hold one lock while waiting
                    // for the other.
                    synchronized (SppConnectionManager.this) {
                        synchronized (SppConnectionManager.this.lock) {
                            if (SppConnectionManager.this.connectedThread == this) {
                                SppConnectionManager.this.close();
                            }
                        }
                    }
                    return;
                } catch (IndexOutOfBoundsException ex) {
                    // Exceptions other than IOException are logged and the loop keeps reading.
                    logger.e(ex);
                    ex.printStackTrace();
                } catch (Exception ex) {
                    logger.e(ex);
                    ex.printStackTrace();
                }
            }
            logger.d("LorvevelSPP", "state = ConnectedThread closed");
        }
    }

    /**
     * Closes input, output, then socket, and afterwards polls isConnected up to 3 times 500 ms
     * apart, at most about 1.5 s. Returns 0 and posts notifyDisconnected only when a socket
     * existed and closed without an exception, otherwise 2004. In every case the streams and
     * socket references end up null and connected ends up false.
     */
    public final int doDisconnect() {
        logger.d("LorvevelSPP", "function = doDisconnect()");
        int res = 0;
        boolean isOk = false;
        synchronized (this.lock) {
            try {
                logger.d(TAG, "state = Trying to disconnect: " + this.deviceConfig.getAddress());
                if (this.inputStream != null) {
                    this.inputStream.close();
                    this.inputStream = null;
                }
                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                }
                if (this.socket != null) {
                    this.logger.d(TAG, "state = BluetoothSocket closing");
                    this.socket.close();
                    for (int i = 0; i < 3; i++) {
                        if (this.socket.isConnected()) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {
                                logger.e(ex);
                            }
                        } else {
                            this.logger.d(TAG, "state = BluetoothSocket closed");
                            break;
                        }
                    }
                    this.socket = null;
                    isOk = true;
                }
            } catch (Exception ex) {
                // An exception part way through, including a null deviceConfig, still drops every
                // reference, so a later open starts from a clean state.
                this.inputStream = null;
                this.outputStream = null;
                this.socket = null;
                this.logger.e(ex);
            }

            this.connected = false;
            this.logger.d(TAG, "variable = isOk: " + isOk);
            if (isOk) {
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                    this.logger.e(ex);
                }
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callbacks.notifyDisconnected();
                    }
                });
            }
        }
        if (!isOk) {
            res = 2004;
        }
        return res;
    }

    public class StableTimerTask extends TimerTask
    {
        @Override
        public final void run() {
            // Runs once, 2*periodMs after ready. It clears the counter and nulls stableTimer, so a
            // later startCheckConnectable no longer counts its restart as an error.
            synchronized (lock) {
                connectionErrorCounter = 0;
                stableTimer.cancel();
                stableTimer = null;
            }
        }
    }
}
