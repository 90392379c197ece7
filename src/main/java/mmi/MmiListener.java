package mmi;

/**
 * MMI回调监听
 */
public interface MmiListener {
    public void onDeviceCode(short code);

    public void onSidetoneState(byte state);

    public void onIrOnOff(byte value);

    /**
     * Capital O: an implementation must use this exact name to override it.
     */
    public void OnRespSuccess(String message);

    public void onTouchOnOff(byte state);

    public void onSetAutoPowerOffStatus(byte status);

    public void onStateChange(byte state);

    /**
     * Called by notifyModuleStatus with the module id (already offset by 200) and the state.
     */
    public void onPairInt(int param1, int param2);

    public void onAutoPowerOffStatus(byte status, int time);

    public void onGameChatMixRatio(byte ratio);

    public void onStopped(String message);

    public void onBytes(byte[] bytes);

    public void onSetShareModeStatus(byte status);

    public void onShareModeState(byte state);

    public void onAdvancedPassthroughOnOff(byte state);

    /**
     * Called when a stage's retries run out after its response timer fires and neither
     * stop-on-fail flag is set.
     */
    public void onResponseTimeout();
}
