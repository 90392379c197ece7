/*
 * Declares two string callbacks, one for messages and one for stop reasons.
 */
package app.listener;

public interface StatusListener {
    void onMessage(String message);
    void onStopped(String reason);
}
