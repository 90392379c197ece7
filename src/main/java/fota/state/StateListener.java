/*
 * Callback for controller events; LeaFotaStateMachine registers one and turns each event into
 * message 0x10.
 */
package fota.state;

import fota.event.FotaEvent;

public interface StateListener {
    void onStateUpdate(FotaEvent event);
}
