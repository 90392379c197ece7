package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's platform helpers: screen keep-awake, store link, haptic feedback, a wake lock while test
 * sounds play, and files for the firmware update.
 */
public final class AppUtils {
    public static final AppUtils helper = new AppUtils();

    private PowerManager.WakeLock playbackLock;

    public void keepAwake(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Opens this app's page in the store app. */
    public void goAppStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A short tick, as for a selection change. */
    public void generateSelectionFeedback(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 29) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        } else {
            vibrator.vibrate(10);
        }
    }

    /** Keeps the CPU running for the player's one-hour countdown. */
    public void onPlaybackStarted(Context context) {
        if (playbackLock == null) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            playbackLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app.audio:playback");
            playbackLock.setReferenceCounted(false);
        }
        playbackLock.acquire(3600 * 1000L);
    }

    public void onPlaybackPaused(Context context) {
        if (playbackLock != null) {
            playbackLock.release();
        }
    }

    /** Downloads {@code url} into the app's files folder as {@code fileName}; null when it fails. */
    public File downloadFile(Context context, URL url, String fileName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return copy(connection.getInputStream(), new File(context.getFilesDir(), fileName));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies the content behind {@code uri} into the app's files folder as {@code fileName}; null when it fails. */
    public File saveUriToFile(Context context, Uri uri, String fileName) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : copy(in, new File(context.getFilesDir(), fileName));
        } catch (IOException e) {
            return null;
        }
    }

    /** The display name of the content behind {@code uri}, or null. */
    public String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static File copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
