package host;

/**
 * Link state of a Connection, as its managers hear it.
 */
public interface HostStateListener {
    void onHostConnected();

    void onHostDisconnected();

    /** Error codes of the drivers: SPP 2002-2004, GATT 3001-3021. */
    void onHostError(int error);

    /** The link is initialized: frames can be sent and received. */
    void onHostInitialized();

    /** The link dropped and the driver waits for the device to become connectable again. */
    void onHostWaitingConnectable();
}
