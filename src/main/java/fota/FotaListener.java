/*
 * Callback contract for firmware-update progress, state, results and errors. FotaListenerManager
 * calls each method on every registered listener, and onListenerError receives stage and error as
 * enum ordinals.
 */
package fota;

import app.role.Role;

import model.AgentInfo;
import model.DualAction;
import model.DualInfo;
import model.SingleAction;

public interface FotaListener {
    void onWarning(String message);

    public void onStatus(byte status, int len);

    public void onMessage(String formattedTime);

    public void onBusyChanged(boolean busy);

    public void onStateChanged(AgentInfo state);

    public void onStageFinished(Role role, String stage);

    public void onDataChanged(DualInfo data);

    public void onResult(DualAction result);

    public void onSingleAction(SingleAction action);

    public void onListenerError(int stageEnum, int errorEnum, String errorMessage);

    public void onErrorMessage(String message);
}
