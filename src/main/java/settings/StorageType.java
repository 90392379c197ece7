/*
 * Storage targets a display configuration can name; both display classes default to Fota.
 */
package settings;

public enum StorageType {
    Fota,
    FileSystem
}
