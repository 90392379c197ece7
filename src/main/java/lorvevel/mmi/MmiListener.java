/*
 * Callback contract through which MmiListenerMgr broadcasts device, mode, state, data and
 * lifecycle events to registered observers. Each method matches one notify method on the manager,
 * which calls it on every registered listener in turn, synchronously on the thread that called
 * notify.
 */
package lorvevel.mmi;

import app.role.Role;

import gesture.GestureInfo;

import java.util.List;

public interface MmiListener {

    void OnRespSuccess(String feature);

    void onStateChanged(byte stateId, byte value);

    void onModeChanged(byte device, byte mode);

    void onDeviceRole(Role device, byte role);

    void onDeviceStatus(Role device, byte status);
    void onDeviceLevel(Role device, byte level);

    void onObjectEvent(int eventCode, Object eventData);
    void onDeviceAction(Role device, byte eventData);

    void onDeviceParams(Role device, byte selector, byte values);
    void onDeviceUpdate(Role device, byte paramValue);

    void onDeviceSelected(Role device, byte param);
    void onShareModeState(byte paramValue);

    void onDataReceived(byte uniqueId, byte flag, short value, byte[] data);
    /**
     * When dispatched through notifyMessage, uniqueId is the id returned by the Role's getId, and
     * flag and value arrive as the two strings unchanged.
     */
    void onStringPair(byte uniqueId, String flag, String value);


    void onPairInt(int eventCode, int eventData);

    /**
     * checked is true when the raw byte given to notifyFlag was zero, and false for any other
     * value.
     */
    void onFlagChanged(byte eventCode, boolean checked);

    void onByteBoolList(byte eventCode, boolean checked,List<GestureInfo> data);

    void onRawData(byte[] data);

    void onOptionChanged(byte eventCode, boolean checked);

    void onResponseTimeout();

    void onStopped(String reason);
}
