/*
 * Callbacks through which FOTA results leave the manager; FotaListenerManager calls each one on
 * every registered listener, and FotaExManager implements one that turns side, finish, error and
 * battery-low calls into FotaExListener events.
 */
package lorvevel.fota;

import fota2.FotaRecoveryStep;
import fota2.FotaStep;

/**
 * Description: callbacks of FotaManager output
 */
public interface FotaListener {
    void onAgentSide(boolean rightSide);

    void onLog(String text);

    void onStarted(String address);

    void onDataReceived(byte group, int code);

    void onFinished(String address);

    void onError(int stageEnum, int errorEnum, String message);

    void onPayload(byte group, String data, int code);

    void onResponse(byte group, String code);

    void onInterrupted();

    void onSingleAction(FotaRecoveryStep action);

    void onBatteryLow();

    void onDualAction(FotaStep action);

    void onFilePath(String name);
}
