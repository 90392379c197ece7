/*
 * Lists FOTA recovery steps from RestartFota to FotaComplete, plus UNKNOWN.
 */
package fota2;

public enum FotaRecoveryStep {
    RestartFota,
    NeedToUpdateReconnectNvKey,
    StartFota,
    RestoreOldFileSystem,
    RestoreNewFileSystem,
    RestartNvKeyUpdate,
    Commit,
    FotaComplete,
    UNKNOWN
}
