package host;

/**
 * Frames of a Connection, as its managers hear them. Every frame is offered to every listener.
 */
public interface HostPacketListener {
    /** One whole frame; returns whether the listener took it. */
    boolean onHostPacketReceived(byte[] packet);

    /** The entry holding the schedule lock sent nothing for HostScheduler.SCHEDULE_TIMEOUT_MS. */
    void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry);
}
