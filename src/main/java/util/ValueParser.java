package util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static pass-throughs. Each method hands its arguments unchanged to ValueConverter or
 * FotaNativeConstants, so the parsing rules and defaults are defined there, not here.
 */
public final class ValueParser {
    public static final int getConstant() {
        return FotaNativeConstants.getConstant();
    }

    public static final int parseInt(@NotNull String value, int start, int length, int result) {
        return ValueConverter.parseInt(value, start, length, result);
    }

    public static final long parseLong(@NotNull String value, long start, long end, long result) {
        return ValueConverter.parseLong(value, start, end, result);
    }

    /**
     * May return null, so callers must check the result.
     */
    @Nullable
    public static final String getString(@NotNull String index) {
        return FotaNativeConstants.getString(index);
    }

    public static final boolean parseBoolean(@NotNull String key, boolean defaultValue) {
        return ValueConverter.parseBoolean(key, defaultValue);
    }

    public static int parseIntWithDefaults(String value, int start, int length, int result, int flags, Object marker) {
        return ValueConverter.parseIntWithDefaults(value, start, length, result, flags, marker);
    }

    public static long parseLongWithDefaults(String value, long start, long end, long result, int flags, Object marker) {
        return ValueConverter.parseLongWithDefaults(value, start, end, result, flags, marker);
    }
}
