package model;

/** What the partition-table engine does next for both earbuds. */
public enum DualAction {
    UNKNOWN, StartFota, RestoreNewFileSystem, FotaComplete, TwsCommit, Reset, Cancel
}
