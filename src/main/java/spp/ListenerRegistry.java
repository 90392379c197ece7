/*
 * Keeps connection listeners keyed by a string and fans each link event out to all of them.
 * register and every notify method synchronize on the registry, so a registration never lands in
 * the middle of a broadcast. Listener callbacks run on the caller's thread while the registry's
 * monitor is held. A listener that registers another from inside a callback still succeeds,
 * because the monitor is reentrant.
 */
package spp;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerRegistry {
    /**
     * Public, so code that puts into this map directly skips the null and duplicate checks and the
     * registry's lock.
     */
    public ConcurrentHashMap<String, ConnectionListener> listeners = new ConcurrentHashMap<>();


    public final void register(String uuid, ConnectionListener listener) {
        synchronized (this) {
            // A null key or null listener is silently ignored; ConcurrentHashMap would reject
            // nulls anyway.
            if ((uuid == null) || (listener == null)) {
                return;
            }
            // The first listener registered under a key is kept, and a later one with the same key
            // is dropped rather than replacing it.
            if (this.listeners.containsKey(uuid)) {
                return;
            }
            this.listeners.put(uuid, listener);
        }
    }

    public final void notifyConnected(){
        synchronized (this) {
            // Order follows the hash map, not registration order; the map's weakly consistent
            // iterator does not throw if a callback changes the map during the loop.
            Iterator iterator = this.listeners.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, ConnectionListener> entry = (Map.Entry)iterator.next();
                ConnectionListener mgr = entry.getValue();
                mgr.onConnected();
            }
        }
    }

    public final void notifyData(byte[] data) {
        synchronized (this) {
            Iterator iterator = this.listeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ConnectionListener> entry = (Map.Entry) iterator.next();
                ConnectionListener mgr = entry.getValue();
                // Every listener gets the same array instance, so a listener that changes its
                // contents changes what later listeners see.
                mgr.onData(data);
            }
        }
    }

    public final void notifyDisconnected() {
        synchronized (this) {
            Iterator iterator = this.listeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ConnectionListener> entry = (Map.Entry) iterator.next();
                ConnectionListener mgr = entry.getValue();
                mgr.onDisconnected();
            }
        }
    }

    public final void notifyError(int errorCode) {
        synchronized (this) {
            Iterator iterator = this.listeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ConnectionListener> entry = (Map.Entry) iterator.next();
                ConnectionListener mgr = entry.getValue();
                // One error code is broadcast unchanged to every listener; an exception thrown by
                // one listener stops the loop, and later listeners are skipped.
                mgr.onError(errorCode);
            }
        }
    }

    public final void notifyInitDone() {
        synchronized (this) {
            Iterator iterator = this.listeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ConnectionListener> entry = (Map.Entry) iterator.next();
                ConnectionListener mgr = entry.getValue();
                mgr.onInitDone();
            }
        }
    }

    public final void notifyReady() {
        synchronized (this) {
            Iterator iterator = this.listeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ConnectionListener> entry = (Map.Entry) iterator.next();
                ConnectionListener mgr = entry.getValue();
                mgr.onReady();
            }
        }
    }

    public final void notifyCheckStart() {
        synchronized (this) {
            Iterator iterator = this.listeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ConnectionListener> entry = (Map.Entry) iterator.next();
                ConnectionListener mgr = entry.getValue();
                mgr.onCheckStart();
            }
        }
    }
}
