package lorvevel.fota;

/**
 * Callbacks of FotaExManager output.
 */
public abstract interface FotaExListener {
    /**
     * @param rightSide true if the agent is on the right side
     */
    public void onAgentSide(boolean rightSide);

    /**
     * Raised when the image transfer is done, either found by the state query or at the dual
     * commit step.
     */
    abstract void onTransferCompleted();

    /**
     * Raised when a start request meets a commit in progress and the manager state is reset.
     */
    abstract void onBegin();

    abstract void onFinished();

    /**
     * @param role     ordinal of the role
     * @param progress 0-100
     */
    abstract void onProgress(int role, int progress);

    /**
     * @param action stage ordinal
     * @param reason error ordinal
     */
    abstract void onError(int action, int reason);

    /**
     * The stage arrives as a sign-extended byte, so values above 0x7F are negative.
     */
    abstract void onStage(int stage);
}
