/*
 * Callback contract for a FOTA run: enable changes, the received version, and status or error
 * reports in several shapes.
 */
package app.fota;

public interface FotaEvents {

    void onEnabledChanged(boolean enabled);
    void onVersionReceived(String version);
    void onErrorMessage(String message);
    void onStatusCode(byte value, int code);
    void onDetailedStatus(byte value, String message, int code);
    void onStatusText(byte value, String message);
    void onShortStatus(byte status, short values);
    void onInfoMessage(String message);
}
