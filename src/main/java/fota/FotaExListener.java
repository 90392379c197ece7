package fota;

public interface FotaExListener {
    // Reports an error as stage and error ordinals.
    public void onError(int stage, int error);

    // Called once the main file transfer is done.
    public void onTransferStarted();

    // Called after the device has rebooted.
    public void onRebooted();

    // FW Update is done.
    public void onCompleted();

    /**
     * side is a Role ordinal and progress a percent, both forwarded unchanged.
     */
    public void onProgress(int side, int progress);

    public void onBusyChanged(boolean busy);
}
