package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.audio.BluetoothPlugin;
import headset.Headset;
import headset.Sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import vibe.VibePlugin;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * The engine's part, under Robolectric: makes an Activity, attaches the plugins through the stand-in
 * bindings, delivers the Dart side's calls, prints every reply and every call the plugins make to the
 * Dart side, and answers the prompts, the enable-Bluetooth request and permission requests as a user
 * who accepts. Beside two bonded devices it bonds the headset stand-in (HEADSET), whose chip name is
 * the setting -Dchip (default AB1568). The file picker is answered with the firmware image -Dfirmware
 * (default: one the host makes), as a documents provider's content Uri; serveFirmware serves it over HTTP.
 */
public final class Host implements BinaryMessenger, ActivityPluginBinding {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** Address of the headset stand-in. */
    public static final String HEADSET = "00:11:22:33:44:55";
    /** Every call the plugins made to the Dart side, in order, as {channel's last part, MethodCall}. */
    public final List<Object[]> toDart = new CopyOnWriteArrayList<>();
    /** Set to answer permission requests as a user who dismisses the dialog (empty results). */
    public boolean cancelPermissions;
    /** The headset stand-in at HEADSET. */
    public final Headset headset;
    /** The firmware image the user picks and serveFirmware serves. */
    public final File firmware;
    /** Set to answer the file picker as a user who dismisses it. */
    public boolean dismissPicker;

    private final PrintStream out;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    /** toDart's index after the call the last wait line saw. */
    private int waited;

    public Host(PrintStream out) {
        this.out = out;
        try {
            headset = Headset.full(HEADSET);
            firmware = System.getProperty("firmware") != null ? new File(System.getProperty("firmware")) : Sdk.firmware();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        headset.agent.chipName = headset.partner.chipName = System.getProperty("chip", "AB1568");
        Documents.file = firmware;
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // Bluetooth stays off until the user switches it on (initializeBluetooth).
        shadowOf(adapter).setEnabled(false);
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String[] d : new String[][]{{"00:11:22:33:44:01", "Earbuds One"}, {"00:11:22:33:44:02", "Earbuds Two"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(d[0]);
            shadowOf(device).setName(d[1]);
            bonded.add(device);
        }
        bonded.add(headset.device);
        shadowOf(adapter).setBondedDevices(bonded);
        // The headset's A2DP is up, as a paired headset's is; the firmware-update engines wait for it after the reboot.
        shadowOf(a2dp).addDevice(headset.device, BluetoothProfile.STATE_CONNECTED);
        FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this);
        // The plugins the engine loads.
        for (FlutterPlugin plugin : new FlutterPlugin[]{new BluetoothPlugin(activity.getApplicationContext()), new VibePlugin()}) {
            plugin.onAttachedToEngine(engine);
            ((ActivityAware) plugin).onAttachedToActivity(this);
        }
    }

    /**
     * Runs one input line {@code <channel> <method> [argument]}, or {@code wait <channel> <method> [argument]};
     * blank lines and # comments are skipped.
     */
    public Reply run(String line) throws InterruptedException {
        String[] part = line.trim().split("\\s+", 3);
        if (part[0].isEmpty() || part[0].startsWith("#")) {
            return null;
        }
        if (part[0].equals("wait")) {
            part = line.trim().split("\\s+", 4);
            return waitFor(part[1], part[2], part.length > 3 ? argument(part[3]) : null);
        }
        return call(part[0], part[1], part.length > 2 ? argument(part[2]) : null);
    }

    /** Delivers one call from the Dart side and idles the main looper until its reply (10 s at most). */
    public Reply call(String channel, String method, Object argument) throws InterruptedException {
        out.println("> " + channel + " " + method + (argument == null ? "" : " " + gson.toJson(argument)));
        Reply reply = new Reply();
        handlers.get(fullName(channel)).onMethodCall(new MethodCall(method, argument), reply);
        long end = System.currentTimeMillis() + 10_000;
        // after the reply, 1 s more of the looper's time for the pushes that follow it
        for (int settle = 100; settle > 0 && System.currentTimeMillis() < end; settle -= reply.done ? 1 : 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            answerUser();
            Thread.sleep(1);
        }
        if (!reply.done) {
            out.println("< no reply");
        }
        return reply;
    }

    /** The calls made to the Dart side on {@code channel} with {@code method}, as their arguments. */
    public List<Object> sent(String channel, String method) {
        List<Object> args = new ArrayList<>();
        for (Object[] c : toDart) {
            if (c[0].equals(channel) && ((MethodCall) c[1]).method.equals(method)) {
                args.add(((MethodCall) c[1]).arguments);
            }
        }
        return args;
    }

    /** Idles the main looper until {@code count} calls with {@code method} went to the Dart side (20 s at most); returns them all. */
    public List<Object> await(String channel, String method, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; sent(channel, method).size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return sent(channel, method);
    }

    /**
     * Idles the main looper until the plugins call {@code method} on the Dart side (with {@code argument}
     * when it is not null), looking at the calls after the one the previous wait saw (40 s at most).
     */
    public Reply waitFor(String channel, String method, Object argument) {
        out.println("> wait " + channel + " " + method + (argument == null ? "" : " " + gson.toJson(argument)));
        Reply reply = new Reply();
        Sdk.waitUntil(() -> {
            answerUser();
            for (; waited < toDart.size() && !reply.done; waited++) {
                MethodCall call = (MethodCall) toDart.get(waited)[1];
                if (toDart.get(waited)[0].equals(channel) && call.method.equals(method) && (argument == null || Objects.equals(argument, call.arguments))) {
                    reply.reply("seen", call.arguments, gson.toJson(call.arguments));
                }
            }
            return reply.done;
        });
        if (!reply.done) {
            out.println("< not seen");
        }
        return reply;
    }

    /** Serves the firmware at http://127.0.0.1:{@code port}/firmware.bin until stopped (port 0: a free one). */
    public HttpServer serveFirmware(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/firmware.bin", exchange -> {
            byte[] body = Files.readAllBytes(firmware.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        return server;
    }

    private String fullName(String channel) {
        for (String name : handlers.keySet()) {
            if (name.endsWith("." + channel)) {
                return name;
            }
        }
        throw new IllegalArgumentException("no channel " + channel);
    }

    /**
     * The user accepts: Bluetooth is switched on, permissions are granted, the file picker gets the
     * firmware (or is dismissed, dismissPicker); other activities are only shown.
     */
    private void answerUser() {
        // A2DP stays up: Robolectric's closeProfileProxy forgets the proxy, a phone's profile stays
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                out.println("  activity " + started.intent.toUri(0));
            }
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
                out.println("  user switches Bluetooth on");
                shadowOf(adapter).setEnabled(true);
                for (PluginRegistry.ActivityResultListener l : resultListeners) {
                    l.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
                }
            }
            if (Intent.ACTION_GET_CONTENT.equals(started.intent.getAction())) {
                out.println("  user " + (dismissPicker ? "dismisses the picker" : "picks " + firmware));
                for (PluginRegistry.ActivityResultListener l : resultListeners) {
                    l.onActivityResult(started.requestCode, dismissPicker ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                            dismissPicker ? null : new Intent().setData(Documents.URI));
                }
            }
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            String[] perms = asked.requestedPermissions;
            out.println("  user " + (cancelPermissions ? "dismisses " : "grants ") + String.join(" ", perms));
            if (!cancelPermissions) {
                shadowOf(activity.getApplication()).grantPermissions(perms);
            }
            for (PluginRegistry.RequestPermissionsResultListener l : permissionListeners) {
                l.onRequestPermissionsResult(asked.requestCode, perms, cancelPermissions ? new int[0] : new int[perms.length]);
            }
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        String name = channel.substring(channel.lastIndexOf('.') + 1);
        toDart.add(new Object[]{name, call});
        out.println("  dart <- " + name + " " + call.method + " " + gson.toJson(call.arguments));
        if (result != null) {
            // a prompt (showBluetoothRationale, showLocationRationale, askToEnableLocation): the user accepts
            new Handler(Looper.getMainLooper()).post(() -> {
                out.println("  dart -> " + call.method + " true");
                result.success(true);
            });
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    /**
     * An argument: {@code bytes:01 02 0a} (hex), {@code ints:1,2} or {@code floats:1.5,2} (commas or
     * spaces between items) for byte[], int[], float[]; otherwise JSON, where a string in that notation
     * also becomes the array, whole numbers become Integer (Long when large) and others Double.
     */
    public static Object argument(String text) {
        return text.matches("(bytes|ints|floats):.*") ? array(text) : value(JsonParser.parseString(text));
    }

    private static Object value(JsonElement e) {
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> list.add(value(x)));
            return list;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> map.put(x.getKey(), value(x.getValue())));
            return map;
        }
        if (e.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        String s = p.getAsString();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return s.matches("(bytes|ints|floats):.*") ? array(s) : s;
        }
        if (s.matches("-?\\d+")) {
            long n = Long.parseLong(s);
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        return p.getAsDouble();
    }

    private static Object array(String text) {
        String kind = text.substring(0, text.indexOf(':'));
        String body = text.substring(kind.length() + 1).trim();
        String[] items = body.isEmpty() ? new String[0] : body.split("[,\\s]+");
        Object array = kind.equals("bytes") ? new byte[items.length] : kind.equals("ints") ? new int[items.length] : new float[items.length];
        for (int i = 0; i < items.length; i++) {
            if (array instanceof byte[]) {
                ((byte[]) array)[i] = (byte) Integer.parseInt(items[i], 16);
            } else if (array instanceof int[]) {
                ((int[]) array)[i] = Integer.parseInt(items[i]);
            } else {
                ((float[]) array)[i] = Float.parseFloat(items[i]);
            }
        }
        return array;
    }

    /** The documents provider the picker takes the file from: one document, the firmware, by its name. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "host.documents";
        static final Uri URI = Uri.parse("content://" + AUTHORITY + "/firmware");
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The reply to one call, printed when it comes. */
    public final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public String kind;
        public Object value;

        private void reply(String kind, Object value, String text) {
            this.kind = kind;
            this.value = value;
            out.println("< " + kind + (text == null ? "" : " " + text));
            done = true;
        }

        @Override
        public void success(Object result) {
            reply("success", result, gson.toJson(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply("error", errorCode, errorCode + " " + errorMessage + " " + gson.toJson(errorDetails));
        }

        @Override
        public void notImplemented() {
            reply("notImplemented", null, null);
        }
    }
}
