/*
 * Requests the ANC status for module 5 and forwards the role and level to the listener manager. A
 * response is accepted only when its type equals cmdId, byte 8 is zero and bytes 6–7 give back
 * module 5.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class GetAncStatusStage extends MmiStage {
    public final short moduleId = 5;

    public GetAncStatusStage(MmiManager manager) {
        super(manager);
        cmdId = 0x0901;
        respId = 0x5b;
    }

    @Override
    public final void sendRequest() {
        byte[] parameter = ByteUtils.toBytes(moduleId);
        BasePacket commandPacket = new BasePacket((byte) 0x5A, cmdId, parameter);
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "MmiStageGetAncStatus resp packet: " + ByteUtils.toHex(responsePayload));

        if (responseType != cmdId) {
            return;
        }
        // Check status code.
        if (responsePayload[8] != 0x00) {
            return;
        }
        short gotModuleId = ByteUtils.toShort(responsePayload[7], responsePayload[6]);
        logger.d(stageName, "module id = " + gotModuleId);
        if (gotModuleId != moduleId) {
            return;
        }

        // Only status 0 marks the request done; any other status still falls through to the
        // listener calls below.
        BasePacket requestPacket = pending.get(stageName);
        if (status == 0x00) {
            requestPacket.setStatus(MmiStatus.Success);
            done = true;
            result = 0;
        } else {
            requestPacket.setStatus(MmiStatus.NotSend);
        }

        // The payload length picks the callback: 13 or more bytes add a mode byte from offset 12,
        // exactly 12 bytes give only the level from bytes 10–11, and shorter payloads report a
        // level of 100.
        byte roleId = responsePayload[9];
        if (responsePayload.length >= 9 + 4) {
            short value16 = ByteUtils.toShort(responsePayload[11], responsePayload[10]);
            byte extra = responsePayload[12];
            listenerManager.notifyAncStatusWithMode(roleId, value16, extra);
        } else if (responsePayload.length >= 9 + 3) {
            short value16 = ByteUtils.toShort(responsePayload[11], responsePayload[10]);
            listenerManager.notifyAncStatus(roleId, value16);
        } else {
            listenerManager.notifyAncStatus(roleId, (short)100);
        }
    }
}
