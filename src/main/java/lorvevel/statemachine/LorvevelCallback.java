package lorvevel.statemachine;

/**
 * What LorvevelStateMachine reports upward about its link.
 */
public interface LorvevelCallback {
    void onConnected();

    void onDisconnected();

    void onInitialized();

    void onError(int error);

    /** The link is down and the driver is waiting for the device to become connectable. */
    void onWaitingReady();

    /** Bytes as the driver read them: part of a frame, one frame or several. */
    void onDataReceived(byte[] data);

    void onMtuChanged(int mtu);
}
