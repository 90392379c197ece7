package model;

/** What the partition-table engine does next for a single device. */
public enum SingleAction {
    UNKNOWN, StartFota, RestoreNewFileSystem, FotaComplete, Commit, Reset, Cancel
}
