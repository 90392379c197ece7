/*
 * Names the two update targets, Fota and FileSystem.
 */
package fota2;

public enum FotaTarget {
    Fota,
    FileSystem;
}
