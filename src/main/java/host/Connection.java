package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import event.AncEventType;
import link.Transport;
import lorvevel.command.DeviceCommand;

/**
 * A session with one device, as the managers see it: its state and frame listeners, its send
 * scheduler, the reopen flag and the host mode. The link itself is the subclass's (BtLinkSession).
 * The bytes the link reads are cut into frames by their length field (bytes 2-3, little-endian,
 * frame = 4 + length), whatever way the reads split or merge them.
 */
public abstract class Connection {
    public final ConcurrentHashMap<String, HostStateListener> stateListeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, HostPacketListener> packetListeners = new ConcurrentHashMap<>();
    public final HostScheduler scheduler = new HostScheduler(this);
    public volatile boolean connectActive;
    public volatile AncEventType.AncEventKind mode;
    private byte[] pending = new byte[0];

    public abstract void setLink(Transport link);

    public abstract Transport getDevice();

    /** The link driver: SppConnectionManager or BleGattManager. */
    public abstract DeviceCommand getGattManager();

    public abstract void connect();

    public abstract void open(boolean autoDetectEdrAddr);

    public abstract void init();

    public abstract boolean disconnect();

    public abstract void reconnect();

    public abstract boolean isConnected();

    /** Connected and initialized. */
    public abstract boolean isReady();

    public abstract boolean sendData(byte[] data);

    /** Whether the session is meant to be up, so that a dropped link should be reopened. */
    public final void setConnectActive(boolean active) {
        connectActive = active;
    }

    public final boolean shouldReopen() {
        return connectActive;
    }

    public final void setMode(AncEventType.AncEventKind mode) {
        this.mode = mode;
    }

    /** A key already present keeps its listener, and false is returned. */
    public final boolean addHostStateListener(String key, HostStateListener listener) {
        return stateListeners.putIfAbsent(key, listener) == null;
    }

    public final void removeHostStateListener(String key) {
        stateListeners.remove(key);
    }

    public final boolean addHostPacketListener(String key, HostPacketListener listener) {
        return packetListeners.putIfAbsent(key, listener) == null;
    }

    public final void removeHostPacketListener(String key) {
        packetListeners.remove(key);
    }

    public final void submit(HostScheduler.ScheduleEntry entry) {
        scheduler.submit(entry);
    }

    public final void acquire(String lockKey) {
        scheduler.acquire(lockKey);
    }

    public final void release(String lockKey) {
        scheduler.release(lockKey);
    }

    /* Other names the callers use for the operations above. */
    public final void initialize() { init(); }
    public final void startHost() { init(); }
    public final void reopen() { reconnect(); }
    public final boolean getReopenFlag() { return shouldReopen(); }
    public final boolean isReopenEnabled() { return shouldReopen(); }
    public final boolean needsReopen() { return shouldReopen(); }
    public final void setEventKind(AncEventType.AncEventKind mode) { setMode(mode); }
    public final void setKind(AncEventType.AncEventKind mode) { setMode(mode); }
    public final void setAncEventKind(AncEventType.AncEventKind mode) { setMode(mode); }
    public final void setTransportType(AncEventType.AncEventKind mode) { setMode(mode); }
    public final void setLinkType(AncEventType.AncEventKind mode) { setMode(mode); }
    public final void dispatchEvent(AncEventType.AncEventKind mode) { setMode(mode); }
    public final void notifyEvent(AncEventType.AncEventKind mode) { setMode(mode); }
    public final boolean addListener(String key, HostStateListener l) { return addHostStateListener(key, l); }
    public final boolean addStateListener(String key, HostStateListener l) { return addHostStateListener(key, l); }
    public final boolean addConnectionListener(String key, HostStateListener l) { return addHostStateListener(key, l); }
    public final boolean registerHostStateListener(String key, HostStateListener l) { return addHostStateListener(key, l); }
    public final boolean registerHostListener(String key, HostStateListener l) { return addHostStateListener(key, l); }
    public final void removeStateListener(String key) { removeHostStateListener(key); }
    public final void removeConnectionListener(String key) { removeHostStateListener(key); }
    public final void unregisterHostStateListener(String key) { removeHostStateListener(key); }
    public final boolean addPacketListener(String key, HostPacketListener l) { return addHostPacketListener(key, l); }
    public final boolean addHostDataListener(String key, HostPacketListener l) { return addHostPacketListener(key, l); }
    public final boolean registerHostPacketListener(String key, HostPacketListener l) { return addHostPacketListener(key, l); }
    public final boolean registerStateListener(String key, HostPacketListener l) { return addHostPacketListener(key, l); }
    public final void removePacketListener(String key) { removeHostPacketListener(key); }
    public final void removeHostDataListener(String key) { removeHostPacketListener(key); }
    public final void unregisterHostPacketListener(String key) { removeHostPacketListener(key); }
    public final boolean send(byte[] data) { return sendData(data); }
    public final boolean sendPacket(byte[] data) { return sendData(data); }
    public final void poolStage(HostScheduler.ScheduleEntry entry) { submit(entry); }
    public final void releaseLock(String lockKey) { release(lockKey); }
    public final void releaseOwner(String lockKey) { release(lockKey); }
    public final void unlockScheduler(String lockKey) { release(lockKey); }
    public final void notifyActivity(String lockKey) { release(lockKey); }
    public final void touch(String lockKey) { release(lockKey); }
    public final void cancelSchedule(String lockKey) { release(lockKey); }
    public final void clearQueue(String lockKey) { release(lockKey); }

    /** Appends bytes read from the link and hands every whole frame to the packet listeners. */
    protected final void receive(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (this) {
            byte[] buf = Arrays.copyOf(pending, pending.length + data.length);
            System.arraycopy(data, 0, buf, pending.length, data.length);
            int start = 0;
            while (buf.length - start >= 4) {
                int end = start + 4 + ((buf[start + 2] & 0xFF) | (buf[start + 3] & 0xFF) << 8);
                if (end > buf.length) {
                    break;
                }
                frames.add(Arrays.copyOfRange(buf, start, end));
                start = end;
            }
            pending = Arrays.copyOfRange(buf, start, buf.length);
        }
        for (byte[] frame : frames) {
            for (HostPacketListener l : packetListeners.values()) {
                l.onHostPacketReceived(frame);
            }
        }
    }

    /** Drops a partly received frame, when the link goes down or comes up. */
    protected final synchronized void clearReceived() {
        pending = new byte[0];
    }

    final void notifyScheduleTimeout(HostScheduler.ScheduleEntry entry) {
        for (HostPacketListener l : packetListeners.values()) {
            l.onHostScheduleTimeout(entry);
        }
    }
}
