/*
 * Asks the device for an agent or client status keyed by a one-byte role id and reports the
 * battery result through the listener manager. sendRequest queues the command and records it in
 * pending under the stage name, and onResponse looks that entry up, so a response that arrives
 * with no pending entry is ignored.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;

import java.util.Locale;

public class GetAgentStatusStage extends MmiStage {
    public byte payload;
    public byte flag;

    public GetAgentStatusStage(MmiManager manager, byte gotRoleId) {
        super(manager);
        final byte AGENT_ROLE_ID = Role.AGENT.getId();
        flag = 0;
        cmdId = 0x0CD6;
        this.payload = gotRoleId;
        altRespId = 0x5b;
        respId = 0x5d;
    }

    @Override
    public final void sendRequest() {
        byte[] rawCommand = new byte[1];
        rawCommand[0] = payload;
        BasePacket commandPacket = new BasePacket((byte) 0x5A, cmdId, rawCommand);

        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "resp status: " + status);

        BasePacket requestPacket = pending.get(stageName);
        if (requestPacket == null) {
            return;
        }
        // Status 0x02 counts as success but reports zeros for both battery values; any other
        // nonzero status leaves the stage unfinished, and retry is cleared in both cases.
        if (status != 0x00) {
            if (status == 0x02) {
                requestPacket.setStatus(MmiStatus.Success);
                done = true;
                result = 0;
                listenerManager.notifyBattery((byte) 0, (byte) 0);
            } else {
                done = false;
            }
            retry = false;
            return;
        }

        done = true;

        byte flag = responsePayload[1];
        // A 0x5B in byte 1 requests a retry even though done has already been set.
        if (flag == 0x5B) {
            retry = true;
            return;
        }

        byte agentOrClient = responsePayload[7];
        byte batteryStatus = responsePayload[8];
        logger.d(stageName, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d",
                agentOrClient, batteryStatus));

        listenerManager.notifyBattery(agentOrClient, batteryStatus);
    }
}
