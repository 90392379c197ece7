package app.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import b3.n_2;

import c3.o_2;
import c3.w_2;
import c3.y_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m3.e_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.i_2;
import v2.k_2;
import v2.m_2;

/**
 * Serves one method channel. It keeps the activity and context weakly so they are not held past
 * their lifetime.
 */
public final class BluetoothPlugin
        implements o2.a_2, i_2.c_2, p2.a_2, k_2, m_2 {
    public i_2 channel;
    @Nullable
    public WeakReference<Activity> activityRef;

    @NotNull
    public final WeakReference<Context> contextRef;

    @Nullable
    public BluetoothEnabler enabler;

    @Nullable
    public BluetoothAdapter adapter;

    @NotNull
    public static final Companion Companion;
    /**
     * Set when attached to the engine and cleared on detach; Companion.getInstance reads it.
     */
    @Nullable
    public static BluetoothPlugin instance;

    static {
        Companion = new Companion(null);
    }

    public BluetoothPlugin(@NotNull Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public static final i_2 getChannel(BluetoothPlugin plugin) {
        return plugin.channel;
    }

    public static final BluetoothPlugin currentInstance() {
        return instance;
    }

    /**
     * Clearing the enabler stops later activity and permission results from reaching a finished
     * flow. The state is both pushed over the channel and returned to the caller.
     */
    public static final void onBluetoothResult(BluetoothPlugin plugin, i_2.d_2 result, boolean enabled, BluetoothAdapter bluetoothAdapter) {
        plugin.enabler = null;
        plugin.adapter = bluetoothAdapter;
        plugin.channel.c("reportBluetoothOnOff", enabled);
        result.a(enabled);
    }

    public final void attachToActivity(p2.c_2 activityPluginBinding) {
        activityRef = new WeakReference<>(activityPluginBinding.c());
        activityPluginBinding.a(this);
        activityPluginBinding.b(this);
    }

    public final void clearActivity() {
        this.activityRef = null;
    }

    @Override
    public void j(@NotNull o2.a_2.b_2 binding) {
        // The peer on the other side must use the same channel name.
        this.channel = new i_2(binding.b(), "com.xroundaudio.mytunespeaker.system");
        this.channel.e(this);
        instance = this;
    }

    @Override
    public void d(@NotNull o2.a_2.b_2 binding) {
        channel.e((i_2.c_2) null);
        instance = null;
    }

    @Override
    public void h(@NotNull p2.c_2 activityPluginBinding) {
        // Both attach and reattach record the activity and register this object for activity and
        // permission results.
        this.attachToActivity(activityPluginBinding);
    }

    @Override
    public void e() {
        this.clearActivity();
    }

    @Override
    public void c(@NotNull p2.c_2 activityPluginBinding) {
        this.attachToActivity(activityPluginBinding);
    }

    @Override
    public void i() {
        this.clearActivity();
    }

    /**
     * Returns false when no enabler is pending, so other listeners can handle the result.
     */
    @Override
    public boolean a(int requestCode, int resultCode, @Nullable Intent intent) {
        return enabler != null && enabler.onActivityResult(requestCode, resultCode);
    }

    @Override
    public boolean b(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        return enabler != null && enabler.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void f(@NotNull v2.h_2 call, @NotNull i_2.d_2 result) {
        String method = call.a;
        if (method != null) {
            // A null or unrecognised method name falls through to result.b().
            switch (method) {
                case "keepAwake":
                    keepAwake(call, result);
                    return;
                case "initializeBluetooth":
                    initializeBluetooth(result);
                    return;
                case "readBluetoothOnOff":
                    readBluetoothOnOff(result);
                    return;
                case "goAppStore":
                    goAppStore(result);
                    return;
                case "getDeviceName":
                    getDeviceName(result);
                    return;
                case "findBluetoothDevices":
                    findBluetoothDevices(result);
                    return;
                case "generateSelectionFeedback":
                    generateSelectionFeedback(result);
                    return;
            }
        }
        result.b();
    }

    @SuppressLint("MissingPermission")
    @NotNull
    public final List<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter currentAdapter = this.adapter;
        Set<BluetoothDevice> bondedDevices;
        if (currentAdapter != null) {
            bondedDevices = currentAdapter.getBondedDevices();
        } else {
            bondedDevices = null;
        }
        // Returns an empty list until initializeBluetooth has produced an adapter.
        return o_2.q(bondedDevices == null ? y_2.b() : bondedDevices);
    }

    @SuppressLint("MissingPermission")
    public final void findBluetoothDevices(i_2.d_2 result) {
        for (BluetoothDevice device : getBondedDevices()) {
            // Sends one event per bonded device, with "id" as the address, and completes the call
            // only after all events are sent.
            Map map = w_2.f(b3.k_2.a("id", device.getAddress()), b3.k_2.a("name", device.getName()));
            channel.c("reportBluetoothDevice", map);
        }
        result.a(null);
    }

    public final void generateSelectionFeedback(i_2.d_2 result) {
        Context context = contextRef.get();
        if (context != null) {
            AppUtils.helper.generateSelectionFeedback(context);
        }
        result.a(null);
    }

    @SuppressLint("MissingPermission")
    public final void getDeviceName(i_2.d_2 result) {
        result.a(BluetoothAdapter.getDefaultAdapter().getName());
    }

    public final void goAppStore(i_2.d_2 result) {
        Context context = contextRef.get();
        if (context != null) {
            AppUtils.helper.goAppStore(context);
        }
        result.a(null);
    }

    public final void initializeBluetooth(i_2.d_2 result) {
        // Each wrapper forwards one step's prompt over the channel. The enabler continues only
        // when the peer replies through the matching result class.
        final class ShowLocationRationale extends m3.j_2 implements l3.l_2 {
            ShowLocationRationale() {
                super(1);
            }

            public final void requestLocationRationale(@NotNull l3.a_2<n_2> done) {
                i_2 methodChannel = BluetoothPlugin.getChannel(BluetoothPlugin.this);
                methodChannel.d("showLocationRationale", null, new LocationRationaleResult(done));
            }

            @Override
            public Object invoke(Object o) {
                requestLocationRationale((l3.a_2) o);
                return n_2.a;
            }
        }
        ShowLocationRationale locationRationale = new ShowLocationRationale();
        final class AskToEnableLocation extends m3.j_2 implements l3.l_2 {
            AskToEnableLocation() {
                super(1);
            }

            public final void requestLocationEnable(@NotNull l3.l_2<? super Boolean, n_2> done) {
                i_2 methodChannel = BluetoothPlugin.getChannel(BluetoothPlugin.this);
                methodChannel.d("askToEnableLocation", null, new AskLocationEnableResult(done));
            }

            @Override
            public Object invoke(Object o) {
                requestLocationEnable((l3.l_2) o);
                return n_2.a;
            }
        }
        AskToEnableLocation locationEnable = new AskToEnableLocation();
        final class ShowBluetoothRationale extends m3.j_2 implements l3.l_2 {
            ShowBluetoothRationale() {
                super(1);
            }

            public final void requestBluetoothRationale(@NotNull l3.a_2<n_2> done) {
                i_2 methodChannel = BluetoothPlugin.getChannel(BluetoothPlugin.this);
                methodChannel.d("showBluetoothRationale", null, new BluetoothRationaleResult(done));
            }

            @Override
            public Object invoke(Object o) {
                requestBluetoothRationale((l3.a_2) o);
                return n_2.a;
            }
        }
        ShowBluetoothRationale bluetoothRationale = new ShowBluetoothRationale();
        WeakReference<Activity> ref = this.activityRef;
        Activity activity = ref != null ? ref.get() : null;
        // Without a live activity, the flow is skipped and the call still completes with false.
        if (activity != null) {
            BluetoothEnabler bluetoothEnabler = new BluetoothEnabler(activity, locationRationale, locationEnable, bluetoothRationale,
                    (enabled, bluetoothAdapter) -> onBluetoothResult(this, result, enabled, bluetoothAdapter));
            bluetoothEnabler.checkBluetooth();
            this.enabler = bluetoothEnabler;
        } else {
            // no activity attached: report Bluetooth as off
            this.adapter = null;
            Boolean off = Boolean.FALSE;
            channel.c("reportBluetoothOnOff", off);
            result.a(off);
        }
    }

    public final void keepAwake(v2.h_2 call, i_2.d_2 result) {
        WeakReference<Activity> ref = this.activityRef;
        if (ref != null) {
            Activity activity = ref.get();
            if (activity != null) {
                Object arguments = call.b;
                // Non-Boolean arguments are ignored, and the call always completes with null.
                if (arguments instanceof Boolean) {
                    AppUtils.helper.keepAwake(activity, (Boolean) arguments);
                }
            }
        }
        result.a(null);
    }

    public final void readBluetoothOnOff(i_2.d_2 result) {
        BluetoothAdapter currentAdapter = this.adapter;
        // The state travels over the channel; the call itself completes with null.
        channel.c("reportBluetoothOnOff", currentAdapter != null ? currentAdapter.isEnabled() : false);
        result.a(null);
    }

    public static final class Companion {
        public Companion() {
            super();
        }

        public Companion(e_2 marker) {
            this();
        }

        @Nullable
        public final BluetoothPlugin getInstance() {
            return BluetoothPlugin.currentInstance();
        }
    }
}
