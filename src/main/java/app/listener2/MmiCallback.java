package app.listener2;

/**
 * Receives log messages and stop notices as text.
 */
public interface MmiCallback {
    void onLogMessage(String msg);

    void onStopped(String msg);
}
