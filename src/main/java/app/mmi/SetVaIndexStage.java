/*
 * Sets a VA index on the agent with a three-byte write command and reports the reply status to
 * listeners as the stage result.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;

public class SetVaIndexStage extends MmiStage {
    public byte vaIndex;

    public SetVaIndexStage(MmiManager manager, byte vaIndex) {
        super(manager);

        this.vaIndex = vaIndex;
        cmdId = 0x0A01;
        respId = 0x5B;
    }

    @Override
    public final void sendRequest() {
        // Agent request
        byte[] rawCommand = new byte[] {
                (byte) 0xEA,
                (byte) 0xF2,
                vaIndex
        };
        BasePacket commandPacket = new BasePacket((byte) 0x5A, cmdId, rawCommand);

        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "MmiStageSetVaIndex " + (isRelay ? "Relay" : "") + " resp status: " + status);

        // isRelay is not set in this class, so the reported role follows the base stage's value.
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerManager.notifySetVaIndex(role.getId(), status);

        BasePacket requestPacket = pending.get(stageName);
        if (status == 0) {
            requestPacket.setStatus(MmiStatus.Success);
        }
        // done is set for every reply and result holds the status byte, so only status 0 gives
        // result 0 and a success request status.
        done = true;
        result = status;
    }
}
