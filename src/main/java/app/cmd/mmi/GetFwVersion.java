/*
 * Requests the firmware version for a given role and reports it as text. The request is the
 * length-prefixed {0x01, 0xFF} payload under command 7175, queued and stored in pending by
 * enqueue. onResponse marks the pending packet NotSend on a nonzero status and Success otherwise.
 * It reports a version only when the reply is long enough and byte 7 equals 1.
 */
package app.cmd.mmi;

import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.listener.MmiManager;
import app.mmi.MmiStage;
import app.role.Role;
import util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwVersion extends MmiStage {

    public Role role;
    public byte[] request = new byte[]{(byte) 0xFF};

    public GetFwVersion(MmiManager mmManager, Role role) {
        super(mmManager);
        stageName = "00_GetFwVersion";
        cmdId = 7175;
        respId = 93;
        this.role = role;
    }

    @Override
    public final void sendRequest() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(request.length);
        try {
            baos.write(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = baos.toByteArray();

        BasePacket commandPacket = new BasePacket((byte) 90, 7175);
        commandPacket.setPayload(payload);
        enqueue(commandPacket);
    }

    @Override
    public final void onResponse(int cmdId, byte[] data, byte status, int msgId) {
        logger.d(stageName, "resp status: " + status);

        BasePacket commandPacket = pending.get(stageName);

        if (status != 0) {
            commandPacket.setStatus(MmiStatus.NotSend);
            return;
        }

        // Success is set before the body is checked, so a reply without a usable version still
        // leaves the packet Success.
        commandPacket.setStatus(MmiStatus.Success);

        if (data.length >= 10 && data[7] == 1) {
            byte fwType = data[8];
            byte payloadLen = data[9];

            // Example: with 20 bytes of data, a length byte of 10 copies bytes 10 to 19; 11, or
            // any byte above 0x7F, returns without notifying.
            if (payloadLen < 0 || payloadLen > data.length - 10) {
                return;
            }

            byte[] fwInfo = new byte[payloadLen];
            System.arraycopy(data, 10, fwInfo, 0, payloadLen);

            listenerManager.notifyFwVersion(role, ByteUtils.toText(fwInfo));
        }
    }

    public final void enqueue(BasePacket commandPacket) {
        queue.offer(commandPacket);
        pending.put(stageName, commandPacket);
    }
}
