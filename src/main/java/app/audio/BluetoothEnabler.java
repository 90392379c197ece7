/*
 * Walks the app through the steps needed before Bluetooth can be used and reports the outcome to a
 * ResultListener. checkBluetooth starts the chain. It gets the adapter and asks the user to switch
 * it on. Below API 31 it then needs fine-location permission and an enabled location provider;
 * from API 31 it needs the Bluetooth scan and connect permissions. The chain ends in
 * reportCurrentAdapter. A step that waits on the user returns early; the enable-dialog result
 * (10001) or permission results (10002, 10003) must be forwarded to onActivityResult and
 * onRequestPermissionsResult, which resume the chain. Prompts go out through three function
 * fields, each handed a continuation to call later. A refusal or missing Bluetooth hardware ends
 * the chain with notifyResult(null).
 */
package app.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BluetoothEnabler {

    /**
     * Supplies the system services, permission checks and started intents; its activity and
     * permission results are what the two on...Result methods must receive.
     */
    @NotNull
    public final Activity activity;

    /**
     * Given a continuation that re-requests fine location with code 10002; the chain stalls until
     * that continuation is invoked.
     */
    @NotNull
    public final Function1<Function0<Unit>, Unit> showLocationRationale;

    /**
     * Given a callback taking the user's answer: true opens location settings and moves on, false
     * ends the chain with false.
     */
    @NotNull
    public final Function1<Function1<? super Boolean, Unit>, Unit> askToEnableLocation;

    /**
     * Given a continuation that re-requests the Bluetooth scan and connect permissions with code
     * 10003.
     */
    @NotNull
    public final Function1<Function0<Unit>, Unit> showBluetoothRationale;

    /**
     * Receives the outcome: the enabled flag and the adapter, which is null whenever a step failed
     * or was refused.
     */
    @NotNull
    public final ResultListener listener;
    /**
     * Stored by checkBluetooth before the enable request so the last step can report it; stays
     * null if no adapter was found.
     */
    @Nullable
    public BluetoothAdapter adapter;

    @NotNull
    public static final Companion Companion;

    static {
        Companion = new Companion(null);
    }

    public BluetoothEnabler(@NotNull Activity activity, @NotNull Function1<? super Function0<Unit>, Unit> showLocationRationale, @NotNull Function1<? super Function1<? super Boolean, Unit>, Unit> askToEnableLocation, @NotNull Function1<? super Function0<Unit>, Unit> showBluetoothRationale, @NotNull ResultListener listener) {
        super();
        this.activity = activity;
        this.showLocationRationale = (Function1<Function0<Unit>, Unit>) (Function1) showLocationRationale;
        this.askToEnableLocation = (Function1<Function1<? super Boolean, Unit>, Unit>) (Function1) askToEnableLocation;
        this.showBluetoothRationale = (Function1<Function0<Unit>, Unit>) (Function1) showBluetoothRationale;
        this.listener = listener;
    }

    /**
     * Static accessor the local Lambda classes use to reach the activity.
     */
    public static final Activity getActivity(BluetoothEnabler enabler) {
        return enabler.activity;
    }

    /**
     * Lets a rationale continuation re-issue the permission request on the outer instance.
     */
    public static final void requestPermissionsOnUi(BluetoothEnabler enabler, String[] permissions, int requestCode) {
        enabler.requestPermissions(permissions, requestCode);
    }

    /**
     * enabled is true only for a non-null, switched-on adapter; the null passed on every failure
     * path gives false.
     */
    public final void notifyResult(BluetoothAdapter bluetoothAdapter) {
        boolean enabled = true;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            enabled = false;
        }
        this.listener.onResult(enabled, bluetoothAdapter);
    }

    /**
     * Final step of the chain; reports whatever adapter checkBluetooth stored.
     */
    public final void reportCurrentAdapter() {
        this.notifyResult(this.adapter);
    }

    /**
     * True if the system wants a rationale for any one of the permissions, so a single one is
     * enough to route through the prompt.
     */
    public final boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (this.activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point of the chain. With Bluetooth already on it goes straight to the location
     * permission step; otherwise it waits for the enable dialog.
     */
    public final void checkBluetooth() {
        BluetoothManager bluetoothManager;
        Object object = this.activity.getSystemService("bluetooth");
        if (object instanceof BluetoothManager) {
            bluetoothManager = (BluetoothManager) object;
        } else {
            bluetoothManager = null;
        }
        // No Bluetooth service or adapter on the device: the chain ends at once with false and the
        // adapter field stays unset.
        if (bluetoothManager == null) {
            this.notifyResult(null);
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            this.notifyResult(null);
            return;
        }
        this.adapter = bluetoothAdapter;

        if (!bluetoothAdapter.isEnabled()) {
            this.requestEnableBluetooth();
            return;
        }
        this.checkLocationPermission();
    }

    @SuppressLint("MissingPermission")
    public final void requestEnableBluetooth() {
        // This action is BluetoothAdapter.ACTION_REQUEST_ENABLE; code 10001 is matched in
        // onActivityResult to resume the chain.
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        this.activity.startActivityForResult(intent, 10001);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        // Answered asynchronously through onRequestPermissionsResult with the same request code.
        this.activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Fine location is checked only below API 31; from 31 on the step is skipped and the chain
     * goes to checkLocationServices.
     */
    public final void checkLocationPermission() {
        if (Build.VERSION.SDK_INT < 31) {
            String permission = "android.permission.ACCESS_FINE_LOCATION";
            String[] permissions = new String[]{permission};
            if (!this.hasPermissions(permissions)) {
                // When a rationale is wanted, no request is made here; the continuation handed to
                // showLocationRationale makes it later with the same code.
                if (this.shouldShowRationale(permissions)) {
                    final class RequestLocationPermission extends Lambda implements Function0 {
                        RequestLocationPermission() {
                            super(0);
                        }

                        public final void requestPermissionsAgain() {
                            BluetoothEnabler.requestPermissionsOnUi(BluetoothEnabler.this, permissions, 10002);
                        }

                        @Override
                        public Object invoke() {
                            this.requestPermissionsAgain();
                            return Unit.INSTANCE;
                        }
                    }
                    this.showLocationRationale.invoke(new RequestLocationPermission());
                    return;
                }
                // No rationale needed: ask directly and wait for code 10002.
                this.requestPermissions(permissions, 10002);
                return;
            }
        }
        this.checkLocationServices();
    }

    public final void checkLocationServices() {
        // Also limited to below API 31. A null LocationManager skips the check and the chain moves
        // on.
        if (Build.VERSION.SDK_INT < 31) {
            LocationManager locationManager;
            Object object = this.activity.getSystemService("location");
            if (object instanceof LocationManager) {
                locationManager = (LocationManager) object;
            } else {
                locationManager = null;
            }

            if (locationManager != null) {
                boolean gpsProvider = locationManager.isProviderEnabled("gps");
                boolean networkProvider = locationManager.isProviderEnabled("network");
                // Either the GPS or the network provider being on is enough; the user is asked
                // only when both are off.
                if (!gpsProvider && !networkProvider) {

                    final class RequestLocationServices extends Lambda implements Function1
                     {
                        RequestLocationServices() {
                            super(1);
                        }

                        /**
                         * A true reply opens Settings and goes on with the chain; a false reply ends it with false.
                         */
                        public final void openLocationSettings(boolean accepted) {
                            if (accepted) {
                                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                BluetoothEnabler.getActivity(BluetoothEnabler.this).startActivity(intent);
                                // Settings is started and the chain continues right away, without
                                // waiting for the user to return or to switch location on.
                                BluetoothEnabler.this.checkBluetoothPermission();
                            } else {
                                BluetoothEnabler.this.notifyResult(null);
                            }
                        }

                        @Override
                        public Object invoke(Object object) {
                            // The chain stalls until the reply callback calls this with the user's
                            // answer.
                            this.openLocationSettings(((Boolean) object).booleanValue());
                            return Unit.INSTANCE;
                        }
                    }

                    this.askToEnableLocation.invoke(new RequestLocationServices());
                    return;
                }
            }
        }
        this.checkBluetoothPermission();
    }

    public final void checkBluetoothPermission() {
        // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be held; below it the step
        // passes straight through to the report.
        if (Build.VERSION.SDK_INT >= 31) {
            String permissions = "android.permission.BLUETOOTH_SCAN";
            String additionalPermissions = "android.permission.BLUETOOTH_CONNECT";
            String[] allPermissions = new String[]{permissions, additionalPermissions};
            if (!this.hasPermissions(allPermissions)) {
                // Same rationale pattern as the location step, with code 10003 in the
                // continuation.
                if (this.shouldShowRationale(allPermissions)) {
                    final class RequestBluetoothPermission extends Lambda implements Function0 {
                        RequestBluetoothPermission() {
                            super(0);
                        }

                        public final void requestBluetoothPermissions() {
                            BluetoothEnabler.requestPermissionsOnUi(BluetoothEnabler.this, allPermissions, 10003);
                        }

                        @Override
                        public Object invoke() {
                            this.requestBluetoothPermissions();
                            return Unit.INSTANCE;
                        }
                    }
                    this.showBluetoothRationale.invoke(new RequestBluetoothPermission());
                    return;
                }
                this.requestPermissions(allPermissions, 10003);
                return;
            }
        }
        this.reportCurrentAdapter();
    }

    /**
     * Handles only the enable dialog (10001). -1 is Activity.RESULT_OK, so any other code, such as
     * a cancel, ends the chain with false. Returns true to mark the code as handled.
     */
    public final boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode == 10001) {
            if (resultCode == -1) {
                this.checkLocationPermission();
            } else {
                this.notifyResult(null);
            }
            return true;
        }
        return false;
    }

    /**
     * Example: {0, 0} runs past both entries and gives granted true; {0, -1} stops at index 1 with
     * false.
     */
    public final boolean onRequestPermissionsResult(int requestCode, @NotNull int[] grantResults) {
        // An empty grantResults array (a cancelled request) counts as denied.
        int length = grantResults.length;
        int index = 0;
        boolean granted;
        // granted only if every result is PERMISSION_GRANTED (0)
        while (true) {
            if (index >= length) {
                granted = length > 0;
                break;
            }
            if (grantResults[index] != 0) {
                granted = false;
                break;
            }
            index++;
        }
        // A granted location permission moves on to location services; granted Bluetooth
        // permissions are the last step, so the adapter is reported.
        if (requestCode == 10002) {
            if (granted) {
                this.checkLocationServices();
            } else {
                this.notifyResult(null);
            }
            return true;
        }
        if (requestCode == 10003) {
            if (granted) {
                this.reportCurrentAdapter();
            } else {
                this.notifyResult(null);
            }
            return true;
        }
        // Codes other than 10002 and 10003 return false so other listeners can take them.
        return false;
    }

    /**
     * 0 is PERMISSION_GRANTED; one missing permission is enough for false, and an empty array
     * gives true.
     */
    public final boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (this.activity.checkSelfPermission(permission) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Implemented by BluetoothPlugin, which turns the outcome into a channel event and a method
     * reply.
     */
    public interface ResultListener {

        void onResult(boolean enabled, @Nullable BluetoothAdapter adapter);

    }

    /**
     * Holds no state or methods; it only fills the static Companion field.
     */
    public static final class Companion {
        public Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
