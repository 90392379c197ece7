/*
 * Callbacks that the link manager sends to each registered party for check, connection, data,
 * error, init and ready events.
 */
package spp;

public abstract interface ConnectionListener {
    abstract void onCheckStart();

    abstract void onConnected();

    abstract void onData(byte[] data);

    abstract void onDisconnected();

    abstract void onError(int errorCode);

    abstract void onInitDone();

    abstract void onReady();
}
