/*
 * Declares the callbacks through which noise-control, wind, environment and adaptive-EQ events
 * reach registered observers. Each method is one kind of event, and AncListenerManager passes a
 * single call on to every registered implementation. An implementing class must supply every
 * method.
 */
package lorvevel.anc;

import lorvevel.data.AncEventData;
import lorvevel.data.AncStatus;
import lorvevel.data.EnvironmentDetectionData;
import app.role.Role;

public interface AncListener {
    public void onAncInfo(AncEventData ancEventData);
    public void onMessage(String message);
    /**
     * AncListenerManager.notifySuccess calls this. Note the capitalised name when implementing it.
     */
    public void OnRespSuccess(String message);
    public void onWindDetectionStatus(byte status, byte reason);
    public void onEnvironmentDetectionStatus(byte status, byte reason);
    public void onAdaptiveEqSuspendUpdateStatus(byte status, byte reason);

    public void onAdaptiveEqOutOfEarDetection(Role role, byte status);
    public void onAdaptiveEqDetectionRuntimeStatus(byte status, byte reason);
    public void onAdaptiveEqDetectionStatus(byte status, byte reason);

    public void onAdaptiveEqStatus(byte status, byte reason);
    public void onAdaptiveEqIndex(Role role,  byte index);
    public void onAdaptiveEqValue(byte type, short value);

    /**
     * Unlike the Role-typed callbacks, the side arrives here as a raw byte and the payload as an
     * unparsed byte array.
     */
    public void onWindInfo(byte role, byte[] data);
    public void onEnvironmentDetectionInfo(EnvironmentDetectionData environmentDetectionData);
    public void onResponseTimeout();

    public void onFullAdaptiveAncStatus(byte status, AncStatus ancStatus);
    public void onFullAdaptiveAncPerformanceData(Role role, byte mode, byte[] data);

    public void onStopped(String reason);

    public void onTripleStatus(byte module, byte mode, byte status);
    public void onPairInt(int moduleId, int value);
    public void onObjectEvent(int moduleId, Object data);
    public void onByteEvent(byte status);

}
