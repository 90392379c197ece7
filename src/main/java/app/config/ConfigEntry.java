package app.config;

import util.ByteUtils;

/**
 * Represents a single configuration entry with a key and value.
 *
 * Key and value are String type.
 */
public class ConfigEntry {
    public String key;
    public String value;

    /**
     * Constructs a ConfigEntry with the specified key and value.
     *
     * @param key The key of the configuration entry.
     * @param value The value of the configuration entry.
     */
    public ConfigEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Parses the key as a hexadecimal integer.
     *
     * @return The integer representation of the key.
     */
    public final int parseKeyAsInt() {
        // The key must be hex digits with an optional sign and no "0x" prefix: "1F" gives 31.
        // Other text throws NumberFormatException.
        return Integer.valueOf(key, 16);
    }

    /**
     * Converts the value to a byte array.
     *
     * @return The byte array representation of the value.
     */
    public final byte[] valueAsBytes() {
        return ByteUtils.hexToBytes(value);
    }
}
