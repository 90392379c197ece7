package app.fota;

import app.role.Role;

/**
 * What an update engine reports to its controller.
 */
public interface FotaListener {

    /** The role handover the engine asked for has finished. */
    void onRhoCompleted();

    /** The device answered and the state query has started. */
    void onTransferStarted();

    /** The image is written and checked; the device waits for the commit. */
    void onTransferCompleted();

    /** The device came back after the commit with the new firmware in place. */
    void onDeviceRebooted();

    /** The link dropped during the commit. */
    void onCompleted();

    void onFailed(FotaStatus2 error);

    void onProgressChanged(int progress, Role role);

    /** The link dropped during a role handover. */
    void onRhoNotification();
}
