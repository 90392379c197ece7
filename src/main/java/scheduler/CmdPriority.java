package scheduler;

/**
 * Send priority of a command stage in the host's schedule.
 */
public enum CmdPriority {
    High,
    Middle,
    Low
}
