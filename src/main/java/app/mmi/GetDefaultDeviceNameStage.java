/*
 * Reads the agent's default device name by sending an NV key read for key 0xF202 with a 100-byte
 * limit. The decoded name is reported to the listener manager as a default name.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

import java.util.Arrays;

public class GetDefaultDeviceNameStage extends MmiStage {
    public short nvKeyId;

    public GetDefaultDeviceNameStage(MmiManager manager) {
        super(manager);
        cmdId = 0x0A00;
        respId = 0x5B;
        nvKeyId = (short) 0xF202;
    }

    @Override
    public final void sendRequest() {
        byte[] nvKeyIdBytes = ByteUtils.toBytes(nvKeyId);
        final int MAX_SIZE = 100;
        byte[] maxSizeNameBytes = ByteUtils.toBytes((short) MAX_SIZE);

        byte[] rawCommand = new byte[8 - 4];
        rawCommand[0] = nvKeyIdBytes[0];
        rawCommand[1] = nvKeyIdBytes[1];
        rawCommand[2] = maxSizeNameBytes[0];
        rawCommand[3] = maxSizeNameBytes[1];

        // Agent request
        BasePacket commandPacket = new BasePacket((byte) 0x5A, 0x0A00, rawCommand);

        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }

    @Override
    public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
        logger.d(stageName, "GetDefaultDeviceName " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(responsePayload));

        if (responseType != 0x0A00) {
            return;
        }

        // Payloads shorter than 8 bytes are dropped without touching the request status or done.
        if (responsePayload.length < 9 - 1) {
            return;
        }

        BasePacket requestPacket = pending.get(stageName);

        // The name length comes from bytes 6–7 and the text starts at byte 8; a zero length
        // reports an empty name.
        int nameLength = ByteUtils.toShort(responsePayload[7], responsePayload[6]);
        logger.d(stageName, "GetDefaultDeviceName " + (isRelay ? "Relay" : "") + " resp length: " + nameLength);
        String name = "";
        if (nameLength != 0) {
            byte[] nameBytes = Arrays.copyOfRange(responsePayload, 8, 8 + nameLength);
            name = ByteUtils.toText(nameBytes);
        }
        // isRelay is not set in this class, so the role follows whatever value the base stage
        // holds.
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerManager.notifyDeviceName(role.getId(), true, true, name);
        requestPacket.setStatus(MmiStatus.Success);

        done = true;
        result = 0;
    }
}
