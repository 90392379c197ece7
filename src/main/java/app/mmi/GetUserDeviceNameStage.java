/*
 * Reads the agent's user-set device name from NV key 0xF203 with a 100-byte limit and reports it
 * as a non-default name through notifyDeviceName.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GetUserDeviceNameStage extends MmiStage {
    public short nvKeyId;

    public GetUserDeviceNameStage(MmiManager manager) {
        super(manager);
        cmdId = 0x0A00;
        respId = 0x5B;
        nvKeyId = (short) 0xF203;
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
        logger.d(stageName, "GetUserDeviceName " + (isRelay ? "Relay" : "") + " resp packet: " + ByteUtils.toHex(responsePayload));

        if (responseType != 0x0A00) {
            return;
        }

        // Replies shorter than 8 bytes are dropped before the length in bytes 6–7 is read.
        if (responsePayload.length < 9 - 1) {
            return;
        }

        int nameLength = ByteUtils.toShort(responsePayload[7], responsePayload[6]);
        logger.d(stageName, "GetUserDeviceName " + (isRelay ? "Relay" : "") + " resp length: " + nameLength);

        BasePacket requestPacket = pending.get(stageName);
        String name = "";
        if (nameLength != 0) {
            // For a stated length of 4 the name is bytes 8–11; a length that runs past the end of
            // the payload is zero-filled by copyOfRange.
            byte[] nameBytes = Arrays.copyOfRange(responsePayload, 8, 8 + nameLength);
            // UTF-8 decoding is tried first; if it throws, the exception is logged and
            // ByteUtils.toText decodes the bytes instead.
            try {
                name = new String(nameBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                logger.e(e);
                name = ByteUtils.toText(nameBytes);
            }
        }
        // isRelay is not set in this class, so the reported role depends on the base stage's
        // value.
        Role role = isRelay ? Role.PARTNER : Role.AGENT;
        listenerManager.notifyDeviceName(role.getId(), true, false, name);
        requestPacket.setStatus(MmiStatus.Success);

        result = 0;
    }

}
