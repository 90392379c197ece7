/*
 * Lists FOTA steps from RoleSwitch to FotaComplete, plus UNKNOWN.
 */
package fota2;

public enum FotaStep {
    RoleSwitch,
    StartFota,
    StartNvKeyUpdate,
    TwsCommit,
    FotaComplete,
    UNKNOWN
}
