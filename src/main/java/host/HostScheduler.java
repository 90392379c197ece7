package host;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import scheduler.CmdPriority;

/**
 * Sends the frames of submitted entries over a Connection, on a thread of its own. Each submit
 * stands for one send: the scheduler takes the waiting entry of highest priority (High, Middle,
 * Low; in submit order within one priority), asks it for its data and sends that. While a key holds
 * the lock (acquire), only entries with that key are taken. A lock holder that sends nothing for
 * SCHEDULE_TIMEOUT_MS loses the lock, and the packet listeners hear onHostScheduleTimeout.
 */
public class HostScheduler {

    /** A stage whose frames go out through the scheduler. */
    public interface ScheduleEntry {
        /** The next frame or frames to send, or null when there is nothing to send now. */
        byte[] getData();

        CmdPriority getPriority();

        /** The key of the lock this entry runs under. */
        String getLockerKey();

        byte getRespType();

        int getTotalTaskCount();

        int getCompletedTaskCount();

        boolean isCmdQueueEmpty();

        boolean isCompleted();

        boolean isErrorOccurred();

        boolean isRespStatusSuccess();

        boolean isRetryUpToLimit();

        boolean isStopped();

        void pollCmdQueue();

        void prePoolCmdQueue();

        void start();

        void stop();
    }

    public static final int SCHEDULE_TIMEOUT_MS = 5000;

    private final Connection connection;
    private final Handler handler;
    private final ArrayList<ScheduleEntry> waiting = new ArrayList<>();
    private String lockKey;
    private ScheduleEntry lockEntry;
    private final Runnable lockTimeout = this::onLockTimeout;

    public HostScheduler(Connection connection) {
        this.connection = connection;
        HandlerThread thread = new HandlerThread("HostScheduler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public synchronized void submit(ScheduleEntry entry) {
        waiting.add(entry);
        handler.post(this::dispatch);
    }

    public synchronized void acquire(String key) {
        lockKey = key;
        lockEntry = null;
        handler.removeCallbacks(lockTimeout);
        handler.postDelayed(lockTimeout, SCHEDULE_TIMEOUT_MS);
    }

    public synchronized void release(String key) {
        if (key.equals(lockKey)) {
            lockKey = null;
            handler.removeCallbacks(lockTimeout);
            handler.post(this::dispatch);
        }
    }

    private void dispatch() {
        ScheduleEntry entry;
        while ((entry = next()) != null) {
            byte[] data = entry.getData();
            if (data != null) {
                connection.sendData(data);
            }
        }
    }

    private synchronized ScheduleEntry next() {
        ScheduleEntry best = null;
        for (ScheduleEntry e : waiting) {
            if ((lockKey == null || lockKey.equals(e.getLockerKey()))
                    && (best == null || e.getPriority().ordinal() < best.getPriority().ordinal())) {
                best = e;
            }
        }
        if (best != null) {
            waiting.remove(best);
            if (lockKey != null) {
                lockEntry = best;
                handler.removeCallbacks(lockTimeout);
                handler.postDelayed(lockTimeout, SCHEDULE_TIMEOUT_MS);
            }
        }
        return best;
    }

    private void onLockTimeout() {
        ScheduleEntry entry;
        synchronized (this) {
            entry = lockEntry;
            lockEntry = null;
            lockKey = null;
        }
        connection.notifyScheduleTimeout(entry);
        dispatch();
    }
}
