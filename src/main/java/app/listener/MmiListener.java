package app.listener;

import app.gesture.GestureInfo;
import app.role.Role;

import java.util.List;

/**
 * Callback interface for MMI events.
 */
public interface MmiListener {
    void onStringEvent(byte what, boolean labelRes, boolean argRes, String arg);

    /**
     * The capital O is part of the name, so overrides must match this exact spelling.
     */
    void OnRespSuccess(String cmd);
    /**
     * MmiListenerManager passes a Role id as what here and in onStringPair.
     */
    void onByteString(byte what, String arg);
    void onStringPair(byte what, String label, String arg);

    void onByteBoolByte(byte what, boolean enable, byte color);
    /**
     * From MmiListenerManager, the flag is true only when the raw status byte was 0. The same
     * holds for onByteActive, onByteReady and onByteEnabled.
     */
    void onByteDone(byte what, boolean done);
    void onThreeValues(byte what, short value1, byte value2);

    void onByteValue(byte value);
    void onObjectEvent(int cmd, Object status);
    void onBoolState(boolean state);
    void onBoolFlag(boolean flag);
    void onShortLevel(short level);
    void onShortReading(short reading);
    void onIrOnOff(byte status);
    void onRhoDone(boolean success, int agentChannel);
    void onByteState(byte state);
    void onByteCode(byte code);

    void onCustomResp(byte[] data);
    void onFullResp(byte responseId, byte status, byte[] extraData, Role role);

    void onStatusUpdate(byte status);

    void onShortValue(short value);

    void onByteEnabled(byte what, boolean enabled);
    void onByteActive(byte what, boolean active);
    void onByteReady(byte what, boolean ready);
    void onModeUpdate(byte mode);

    void onBoolValue(boolean status);
    void onBytePair(byte status, byte in_ear);
    void onBytes(byte[] inEar);
    void onByteShort(byte what, short value);
    void onByteBoolList(byte what, boolean blFoundLeftPhone, List<GestureInfo> gestures);

    void onPairInt(int left, int right);
    void onResponseTimeout();
    /**
     * Same signature as StatusListener.onStopped.
     */
    void onStopped(String reason);
}
