package app.listener2;

import app.role.Role;
import gesture.GestureInfo;

import java.util.List;

/**
 * MmiListenerManager calls these synchronously on the notifying thread, once per registered
 * listener. There are no default methods, so implementers must supply all of them.
 */
public interface MmiListener {
    void onBytes(byte[] message);

    void OnRespSuccess(String msg);

    void onResult(int id, int result);

    void onDataReceived(int state, Object obj);

    void onStatusChanged(byte status);

    void onBytesReceived(byte[] data);

    void onValueReceived(byte id, short value);

    void onRequestState(byte state);

    void onShareModeState(byte state);

    void onAddressInfo(byte id, String name, String addr);

    /**
     * isEnabled is true when the raw type byte was 0.
     */
    void onFlagUpdated(byte id, boolean isEnabled);

    void onHistoryList(byte id, boolean status, List<GestureInfo> dataList);

    void onShortEvent(short event);

    void onAvailabilityChanged(boolean available);

    void onShareModeSet(byte id);

    void onStatusWithFlag(byte id, boolean status, byte data);

    void onResponseTimeout();

    void onStopped(String msg);

    void onStatusUpdate(byte status);

    void onDataWithDevice(byte id, byte event, byte[] data, Role role);

    void onStateChanged(byte state);

    void onPairStatus(byte id, byte status);

    void onShortNotify(short value);

    void onSwitchStateChanged(boolean status);

    /**
     * status is true when the raw type byte was 0.
     */
    void onToggleStatus(byte event, boolean status);

    void onMultiFlagStatus(byte event, boolean flag1, boolean flag2, String msg);

    void onNamed(byte id, String name);

    void onFlagChanged(byte id, boolean flag);

    void onDeviceEvent(byte id);

    void onLinkDeviceStatusChanged(byte oldStatus, byte newStatus, byte[] oldData, byte[] newData);

    void onLinkHistory(int type, List<byte[]> data);

    void onToggleChanged(boolean enabled);

    void onPairingModeState(byte status);
}
