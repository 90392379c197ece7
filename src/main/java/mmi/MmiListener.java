/*
 * Callbacks that MmiListenerManager fans device events out to. Setting states arrive as bytes or
 * shorts, onAncData gets raw byte arrays, and OnRespSuccess and onStopped get a stage's simple
 * name. onResponseTimeout reports a stage whose retries ran out.
 */
package mmi;

/**
 * MMI回调监听
 */
public interface MmiListener {
    public void onSidetoneLevel(short level);

    public void onSidetoneState(byte state);

    public void onAutoPlayPauseStatus(byte value);

    public void OnRespSuccess(String message);

    public void onTouchStatus(byte state);

    public void onSetAutoPowerOffStatus(byte status);

    public void onGameMicVolume(byte volume);

    public void onPairInt(int moduleId, int state);

    public void onAutoPowerOffStatus(byte status, int time);

    public void onGameChatMixRatio(byte ratio);

    public void onStopped(String message);

    public void onAncData(byte[] bytes);

    public void onSetShareModeStatus(byte status);

    public void onShareModeState(byte state);

    public void onAdvancedPassthroughOnOff(byte state);

    public void onResponseTimeout();
}
