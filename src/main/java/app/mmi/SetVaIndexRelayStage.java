/*
 * Sets a VA index on the partner by wrapping a three-byte write in a relay command. The reply
 * status is reported to listeners and stored as the stage result.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;

public class SetVaIndexRelayStage extends MmiStage {
    public byte vaIndex;

    public SetVaIndexRelayStage(MmiManager manager, byte vaIndex) {
        super(manager);

        cmdId = 0x0D01;
        respId = 0x5D;

        this.vaIndex = vaIndex;
        relayCmdId = 0x0A01;
        relayRespId = 0x5B;
        isRelay = true;
    }

    @Override
    public final void sendRequest() {
        // Partner request
        byte[] rawCommand = new byte[] {
                (byte) 0xEA,
                (byte) 0xF2,
                vaIndex
        };

        // Agent wrapper
        BasePacket packet = new BasePacket((byte) 0x5A, relayCmdId, rawCommand);
        BasePacket wrappedCommand = this.toRelay(packet);
        queue.offer(wrappedCommand);
        pending.put(stageName, wrappedCommand);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "MmiStageSetVaIndex " + (isRelay ? "Relay" : "") + " resp status: " + status);

        // Listeners are told the status before it is checked, so they hear about failures too.
        Role role = (isRelay ? Role.PARTNER : Role.AGENT);
        listenerManager.notifySetVaIndex(role.getId(), status);

        BasePacket requestPacket = pending.get(stageName);
        if (status == 0) {
            requestPacket.setStatus(MmiStatus.Success);
        }
        // Every reply finishes the stage. result carries the raw status, so any nonzero status
        // gives a nonzero result, and the request is marked success only for status 0.
        done = true;
        result = status;
    }
}
