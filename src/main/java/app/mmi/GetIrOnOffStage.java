/*
 * Reads the one-byte IR on/off setting from NV key 0xF2F0 and passes it to notifyIrOnOff. The
 * reply must be exactly 9 bytes with a reported size of 1 in bytes 6–7; otherwise the stage is
 * marked failed with result -1.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class GetIrOnOffStage extends MmiStage {
    public GetIrOnOffStage(MmiManager manager) {
        super(manager);

        stageName = "MmiStage_IR_GetOnOff";
        cmdId = 0x0A00;
        respId = 0x5B;
        needsReply = true;
    }

    @Override
    public final void sendRequest() {
        final short IR_NVKEY_ID = (short) 0xF2F0;
        byte[] nvKeyIdBytes = ByteUtils.toBytes(IR_NVKEY_ID);

        // Only one byte is requested, which keeps the expected reply at 9 bytes with the value at
        // byte 8.
        final int nameLength = 1;
        byte[] nameLengthBytes = ByteUtils.toBytes((short) nameLength);

        byte[] rawCommand = new byte[8 - 4];
        rawCommand[0] = nvKeyIdBytes[0];
        rawCommand[1] = nvKeyIdBytes[1];
        rawCommand[2] = nameLengthBytes[0];
        rawCommand[3] = nameLengthBytes[1];
        BasePacket commandPacket = new BasePacket((byte) 0x5A, cmdId, rawCommand);

        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "MmiStage_IR_GetOnOff resp packet: " + ByteUtils.toHex(responsePayload));

        BasePacket requestPacket = pending.get(stageName);

        // Check length
        if (responsePayload.length != 9) {
            // Both failure paths clear done, set result to -1 and mark the request not sent before
            // returning, so no listener call happens.
            done = false;
            result = -1;
            requestPacket.setStatus(MmiStatus.NotSend);
            return;
        }
        // Check the size of the data.
        int receivedSize = ByteUtils.toShort(responsePayload[7], responsePayload[6]);
        if (receivedSize != 1) {
            done = false;
            result = -1;
            requestPacket.setStatus(MmiStatus.NotSend);
            return;
        }

        requestPacket.setStatus(MmiStatus.Success);
        done = true;
        result = 0;

        byte onOff = responsePayload[8];
        listenerManager.notifyIrOnOff(onOff);
    }
}
