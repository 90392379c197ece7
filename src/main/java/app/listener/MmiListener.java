/*
 * Declares the callbacks that MmiListenerManager sends device events to, one call per registered
 * listener. Implementers must write every abstract method. The last five methods have empty
 * default bodies, so an implementer may leave them out.
 */
package app.listener;

import gesture.GestureInfo;
import app.role.Role;

import java.util.List;

/**
 * Callback interface for MMI events. role is a Role id; a boolean result is true only when the
 * raw status byte was 0.
 */
public interface MmiListener {
    void onDeviceName(byte role, boolean status, boolean isDefault, String name);

    void OnRespSuccess(String stageName);
    void onFwVersion(byte role, String version);
    void onFwInfo(byte role, String holdId, String executeId);

    void onGetVaIndex(byte role, boolean status, byte index);
    void onReloadNv(byte role, boolean result);
    void onAncStatusWithMode(byte filter, short gain, byte mode);

    void onGameModeState(byte state);
    /**
     * MmiListenerManager.notifyObjectEvent passes its eventId here as module and data as an
     * untyped Object, so implementers must cast data based on module.
     */
    void onObjectEvent(int module, Object data);
    void onPartnerIsExisting(boolean existing);
    void onAgentIsRight(boolean isRight);
    void onGetPassThruGain(short gain);
    void onSetAncPassThruGain(short gain);
    /**
     * Called from MmiListenerManager.notifyIrOnOff, which logs the status byte in hex and then
     * passes it on unchanged.
     */
    void onAutoPlayPauseStatus(byte status);
    void onRhoDone(boolean success, int agentChannel);
    void onAncTurnOn(byte status);
    void onAncState(byte status);

    void onCustomCmdResp(byte[] data);
    void onLeakageDetectionStatus(byte type, byte status, byte[] data, Role role);

    void onAncTurnOff(byte status);

    void onSetAncPassThruPureGainOnly(short gain);

    /** Result of a device-name write. */
    void onRoleResult(byte role, boolean result);
    void onSetKeyMap(byte role, boolean result);
    void onSetVaIndex(byte role, boolean result);
    /** Audio path port id. */
    void onModeChanged(byte portId);

    void onGameModeStateChanged(boolean enabled);
    void onBattery(byte role, byte level);
    void onAncData(byte[] data);
    void onAncStatus(byte filter, short gain);
    void onGetKeyMap(byte role, boolean status, List<GestureInfo> gestures);

    /**
     * MmiListenerManager.notifyDeviceStatus calls this with its left argument as module and its
     * right argument as value.
     */
    void onPairInt(int module, int value);
    void onResponseTimeout();
    void onStopped(String reason);

    /**
     * These default bodies do nothing, so a listener that overrides none of them still compiles
     * and drops these events without error.
     */
    default void onShareModeState(byte state) {
    }

    default void onSetShareModeStatus(byte status) {
    }

    default void onPairingModeState(byte state) {
    }

    default void onLinkDeviceStatusChanged(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
    }

    default void onLinkHistory(int count, List<byte[]> data) {
    }
}
