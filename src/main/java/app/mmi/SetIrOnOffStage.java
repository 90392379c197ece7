/*
 * Sends a one-byte IR on/off value and reports the outcome through notifyIrOnOff.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SetIrOnOffStage extends MmiStage {
    public byte onOff;

    public SetIrOnOffStage(MmiManager manager, boolean isPowerOn) {
        super(manager);

        stageName = "MmiStage_IR_SetOnOff";
        // true becomes 1 and false becomes 0.
        onOff = (byte) (isPowerOn ? 1 : 0);

        cmdId = 0x000A;
        respId = 0x5B;
        needsReply = true;
    }

    @Override
    public final void sendRequest() {
        byte[] rawCommand = new byte[1];
        rawCommand[0] = onOff;
        BasePacket commandPacket = new BasePacket((byte) 0x5A, cmdId, rawCommand);

        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "MmiStage_IR_SetOnOff resp packet: " + ByteUtils.toHex(responsePayload));

        // Replies whose type differs from cmdId are ignored.
        if (responseType != cmdId) {
            return;
        }

        BasePacket requestPacket = pending.get(stageName);
        // On a nonzero status, listeners receive 0xFF instead of the requested value and the
        // request is marked not sent. On success, the requested value itself is echoed, not a
        // value read from the reply.
        if (status != 0x00) {
            listenerManager.notifyIrOnOff((byte) 0xFF);
            requestPacket.setStatus(MmiStatus.NotSend);
            return;
        }

        listenerManager.notifyIrOnOff(onOff);

        requestPacket.setStatus(MmiStatus.Success);
    }
}
