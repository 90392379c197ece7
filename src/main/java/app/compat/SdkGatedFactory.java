package app.compat;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;
import app.random.ThreadLocalRandomProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A factory that overrides {@link #defaultPlatformRandom()} to provide a {@link ThreadLocalRandomProvider}
 * if the device's SDK level is unknown or at least 24. Otherwise it falls back to the default
 * implementation.
 */
public class SdkGatedFactory extends PlatformImplementations {
    /**
     * Cached SDK version info.
     */
    public static final class SdkVersion {
        /**
         * Nothing reads instance state; the version is held in the static field.
         */
        @NotNull
        public static final SdkVersion INSTANCE = new SdkVersion();

        /**
         * Read from android.os.Build$VERSION by reflection; null when it cannot be read
         * or is not positive.
         */
        @Nullable
        public static final Integer sdkInt;

        static {
            Integer v = null;
            // Reflection keeps this class loadable where android.os.Build is absent, such as plain
            // JVM tests. Any failure, including linkage errors, is caught as Throwable.
            try {
                Class<?> build = Class.forName("android.os.Build$VERSION");
                Object raw = build.getField("SDK_INT").get(null);
                // A value of any other type leaves the version unknown.
                if (raw instanceof Integer) v = (Integer) raw;
            } catch (Throwable ignored) {
                // the version stays unknown
            }
            // Zero or negative reads count as unknown, the same as a failed read.
            sdkInt = (v != null && v > 0) ? v : null;
        }
    }

    /**
     * Check if the current SDK version is at least the given level.
     * @param apiLevel The minimum API level to check against.
     * @return {@code true} if the current SDK level is unknown or is greater than or equal to {@code apiLevel}, {@code false} otherwise.
     */
    private boolean isSdkAtLeast(int apiLevel) {
        Integer sdk = SdkVersion.sdkInt;
        // An unknown version passes every check.
        return sdk == null || sdk >= apiLevel;
    }

    /**
     * Creates a {@link Random} for the specific SDK version.
     * If the SDK is unknown or API 24 or newer, it returns a {@link ThreadLocalRandomProvider}.
     * Otherwise, it defers to the superclass implementation.
     *
     * @return An instance of {@link Random}.
     */
    @NotNull
    @Override
    public Random defaultPlatformRandom() {
        // With sdkInt 23 the superclass handler is used; with 24, 30 or null it is a
        // ThreadLocalRandomProvider.
        return isSdkAtLeast(24)? new ThreadLocalRandomProvider() : super.defaultPlatformRandom();
    }
}
