/*
 * Flutter plugin that answers Dart calls on one method channel and pushes events back on the same
 * channel. onMethodCall dispatches by method name. initializeBluetooth builds a BluetoothEnabler
 * whose prompts become channel calls to Dart, and Dart's replies resume the Android-side chain.
 * The engine and activity callbacks keep the channel, a weak activity reference and the static
 * instance current, and activity and permission results are forwarded to the pending enabler. When
 * the chain ends, onBluetoothResult stores the adapter later read by readBluetoothOnOff and
 * findBluetoothDevices, sends reportBluetoothOnOff and replies to the original call.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BluetoothPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Created in onAttachedToEngine; every handler and event here uses it, so none may run before
     * the engine attaches.
     */
    public MethodChannel channel;
    /**
     * Weak so the plugin does not keep a destroyed activity alive; null or cleared means no
     * activity is attached.
     */
    @Nullable
    public WeakReference<Activity> activityRef;

    /**
     * Used for app-level helpers; a collected context makes those calls skip their work but still
     * reply.
     */
    @NotNull
    public final WeakReference<Context> contextRef;

    /**
     * Target for forwarded activity and permission results; onBluetoothResult sets it back to
     * null.
     */
    @Nullable
    public BluetoothEnabler enabler;

    /**
     * Adapter from the last finished Bluetooth check; null when none was found, a step was refused
     * or no activity was attached.
     */
    @Nullable
    public BluetoothAdapter adapter;

    @NotNull
    public static final Companion Companion;
    /**
     * Set while attached to an engine and cleared on detach; read through currentInstance or
     * Companion.getInstance.
     */
    @Nullable
    public static BluetoothPlugin instance;

    static {
        Companion = new Companion(null);
    }

    public BluetoothPlugin(@NotNull Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Static accessor the local Lambda classes use to reach the channel.
     */
    public static final MethodChannel getChannel(BluetoothPlugin plugin) {
        return plugin.channel;
    }

    public static final BluetoothPlugin currentInstance() {
        return instance;
    }

    /**
     * The enabler is dropped and the adapter stored before Dart hears the result, so a
     * readBluetoothOnOff made in response sees the new adapter.
     */
    public static final void onBluetoothResult(BluetoothPlugin plugin, MethodChannel.Result result, boolean enabled, BluetoothAdapter bluetoothAdapter) {
        plugin.enabler = null;
        plugin.adapter = bluetoothAdapter;
        plugin.channel.invokeMethod("reportBluetoothOnOff", enabled);
        result.success(enabled);
    }

    /**
     * Registering both listeners routes the enable dialog and permission results to
     * onActivityResult and onRequestPermissionsResult; used on first attach and after config
     * changes.
     */
    public final void attachToActivity(ActivityPluginBinding activityPluginBinding) {
        activityRef = new WeakReference<>(activityPluginBinding.getActivity());
        activityPluginBinding.addActivityResultListener(this);
        activityPluginBinding.addRequestPermissionsResultListener(this);
    }

    /**
     * Only drops the reference; the listeners registered in attachToActivity are left as they are.
     */
    public final void clearActivity() {
        this.activityRef = null;
    }

    @Override
    public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
        // The name must match the channel the Dart side opens; instance is published only after
        // the handler is set.
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "com.xroundaudio.mytunespeaker.system");
        this.channel.setMethodCallHandler(this);
        instance = this;
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
        // Stops Dart calls reaching this plugin and clears the static instance.
        channel.setMethodCallHandler(null);
        instance = null;
    }

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding activityPluginBinding) {
        this.attachToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.clearActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding activityPluginBinding) {
        this.attachToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        this.clearActivity();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // With no pending enabler, false is returned so other listeners can handle the code.
        return enabler != null && enabler.onActivityResult(requestCode, resultCode);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        return enabler != null && enabler.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            // A null or unrecognised method name falls through to result.notImplemented().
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
        result.notImplemented();
    }

    /**
     * Reads paired devices from the stored adapter, not the default one, so the list is empty
     * until initializeBluetooth has finished with an adapter; a null set from the adapter also
     * gives an empty list.
     */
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
        return CollectionsKt.toList(bondedDevices == null ? SetsKt.emptySet() : bondedDevices);
    }

    @SuppressLint("MissingPermission")
    public final void findBluetoothDevices(MethodChannel.Result result) {
        for (BluetoothDevice device : getBondedDevices()) {
            // Each device goes to Dart as its own reportBluetoothDevice event with its hardware
            // address as id; the null reply follows after all events.
            Map map = MapsKt.mapOf(TuplesKt.to("id", device.getAddress()), TuplesKt.to("name", device.getName()));
            channel.invokeMethod("reportBluetoothDevice", map);
        }
        result.success(null);
    }

    public final void generateSelectionFeedback(MethodChannel.Result result) {
        // The AppUtils helper runs only while the context is alive; the reply is sent either way.
        Context context = contextRef.get();
        if (context != null) {
            AppUtils.helper.generateSelectionFeedback(context);
        }
        result.success(null);
    }

    @SuppressLint("MissingPermission")
    public final void getDeviceName(MethodChannel.Result result) {
        // Uses the system default adapter rather than the stored one, so it works before
        // initializeBluetooth; with no adapter the reply is null.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        result.success(defaultAdapter != null ? defaultAdapter.getName() : null);
    }

    public final void goAppStore(MethodChannel.Result result) {
        // Same pattern: the helper runs only with a live context, and the reply is null
        // regardless.
        Context context = contextRef.get();
        if (context != null) {
            AppUtils.helper.goAppStore(context);
        }
        result.success(null);
    }

    /**
     * The reply to this call is held until the enabler's chain ends, which can span system dialogs
     * and Dart prompts. Each local Lambda class adapts one of BluetoothEnabler's prompt hooks into
     * a channel call to Dart.
     */
    public final void initializeBluetooth(MethodChannel.Result result) {
        final class ShowLocationRationale extends Lambda implements Function1 {
            ShowLocationRationale() {
                super(1);
            }

            public final void requestLocationRationale(@NotNull Function0<Unit> done) {
                MethodChannel methodChannel = BluetoothPlugin.getChannel(BluetoothPlugin.this);
                // Whatever Dart replies, LocationRationaleResult runs done, which re-requests the
                // location permission.
                methodChannel.invokeMethod("showLocationRationale", null, new LocationRationaleResult(done));
            }

            @Override
            public Object invoke(Object o) {
                requestLocationRationale((Function0) o);
                return Unit.INSTANCE;
            }
        }
        ShowLocationRationale locationRationale = new ShowLocationRationale();
        final class AskToEnableLocation extends Lambda implements Function1 {
            AskToEnableLocation() {
                super(1);
            }

            public final void requestLocationEnable(@NotNull Function1<? super Boolean, Unit> done) {
                MethodChannel methodChannel = BluetoothPlugin.getChannel(BluetoothPlugin.this);
                // Only a Boolean true reply opens location settings; anything else, including an
                // error, ends the chain with false.
                methodChannel.invokeMethod("askToEnableLocation", null, new AskLocationEnableResult(done));
            }

            @Override
            public Object invoke(Object o) {
                requestLocationEnable((Function1) o);
                return Unit.INSTANCE;
            }
        }
        AskToEnableLocation locationEnable = new AskToEnableLocation();
        final class ShowBluetoothRationale extends Lambda implements Function1 {
            ShowBluetoothRationale() {
                super(1);
            }

            public final void requestBluetoothRationale(@NotNull Function0<Unit> done) {
                MethodChannel methodChannel = BluetoothPlugin.getChannel(BluetoothPlugin.this);
                // Any reply runs done, which re-requests the Bluetooth permissions.
                methodChannel.invokeMethod("showBluetoothRationale", null, new BluetoothRationaleResult(done));
            }

            @Override
            public Object invoke(Object o) {
                requestBluetoothRationale((Function0) o);
                return Unit.INSTANCE;
            }
        }
        ShowBluetoothRationale bluetoothRationale = new ShowBluetoothRationale();
        WeakReference<Activity> ref = this.activityRef;
        // Without a live activity no permission dialog or prompt can be shown.
        Activity activity = ref != null ? ref.get() : null;
        if (activity != null) {
            // The listener captures this call's result, so the reply comes from onBluetoothResult
            // when the chain ends.
            BluetoothEnabler bluetoothEnabler = new BluetoothEnabler(activity, locationRationale, locationEnable, bluetoothRationale,
                    (enabled, bluetoothAdapter) -> onBluetoothResult(this, result, enabled, bluetoothAdapter));
            bluetoothEnabler.checkBluetooth();
            // Stored so that activity and permission results arriving after checkBluetooth returns
            // are routed to this enabler.
            this.enabler = bluetoothEnabler;
        } else {
            // no activity attached: report Bluetooth as off
            this.adapter = null;
            Boolean off = Boolean.FALSE;
            channel.invokeMethod("reportBluetoothOnOff", off);
            result.success(off);
        }
    }

    /**
     * Only a Boolean argument with a live activity reaches the helper; anything else is ignored.
     * The reply is null in every case.
     */
    public final void keepAwake(MethodCall call, MethodChannel.Result result) {
        WeakReference<Activity> ref = this.activityRef;
        if (ref != null) {
            Activity activity = ref.get();
            if (activity != null) {
                Object arguments = call.arguments;
                if (arguments instanceof Boolean) {
                    AppUtils.helper.keepAwake(activity, (Boolean) arguments);
                }
            }
        }
        result.success(null);
    }

    public final void readBluetoothOnOff(MethodChannel.Result result) {
        BluetoothAdapter currentAdapter = this.adapter;
        // The state goes out as a reportBluetoothOnOff event, false with no stored adapter; the
        // reply itself carries null.
        channel.invokeMethod("reportBluetoothOnOff", currentAdapter != null ? currentAdapter.isEnabled() : false);
        result.success(null);
    }

    /**
     * Holds no state; getInstance forwards to the static instance field.
     */
    public static final class Companion {
        public Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @Nullable
        public final BluetoothPlugin getInstance() {
            return BluetoothPlugin.currentInstance();
        }
    }
}
