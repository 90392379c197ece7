package com.lorvevel.sdk.api.utils;

/**
 * The error constants carry the ordinal of their namesake in app.fota.FotaStatus2, which the
 * controls pass to getEnum; the STATUS_ constants lie outside that range.
 */
public enum FotaStatus {
    EXCEPTION(1),
    FOTA_BIN_FILE_NOT_FOUND(7),
    USER_CANCELLED(9),
    FOTA_START_FAIL(30),
    STATUS_UNKNOWN(-1),
    STATUS_STARTED(100),
    STATUS_REBOOT(101),
    STATUS_SUCCEED(102),
    STATUS_AUTO_REBOOT(103),
    STATUS_READY_TO_UPDATE_FILESYSTEM(104);

    private final int code;

    FotaStatus(int code) {
        this.code = code;
    }

    /** Codes without a constant of their own give STATUS_UNKNOWN. */
    public static FotaStatus getEnum(int code) {
        for (FotaStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return STATUS_UNKNOWN;
    }
}
