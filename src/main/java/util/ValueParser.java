package util;

import kotlinx.coroutines.internal.SystemPropsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static pass-throughs. Each method hands its arguments unchanged to SystemPropsKt, so the
 * parsing rules and defaults are defined there, not here.
 */
public final class ValueParser {
    public static final int getConstant() {
        return SystemPropsKt.getAVAILABLE_PROCESSORS();
    }

    public static final int parseInt(@NotNull String value, int start, int length, int result) {
        return SystemPropsKt.systemProp(value, start, length, result);
    }

    public static final long parseLong(@NotNull String value, long start, long end, long result) {
        return SystemPropsKt.systemProp(value, start, end, result);
    }

    /**
     * May return null, so callers must check the result.
     */
    @Nullable
    public static final String getString(@NotNull String index) {
        return SystemPropsKt.systemProp(index);
    }

    public static final boolean parseBoolean(@NotNull String key, boolean defaultValue) {
        return SystemPropsKt.systemProp(key, defaultValue);
    }

    public static int parseIntWithDefaults(String value, int start, int length, int result, int flags, Object marker) {
        // systemProp$default is synthetic and cannot be called from Java: its defaults are applied here
        return SystemPropsKt.systemProp(value, start, (flags & 4) != 0 ? 1 : length, (flags & 8) != 0 ? Integer.MAX_VALUE : result);
    }

    public static long parseLongWithDefaults(String value, long start, long end, long result, int flags, Object marker) {
        return SystemPropsKt.systemProp(value, start, (flags & 4) != 0 ? 1L : end, (flags & 8) != 0 ? Long.MAX_VALUE : result);
    }
}
